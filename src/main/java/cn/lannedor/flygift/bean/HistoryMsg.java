/*
 * ActiveAndroid model for the history_msg table, keeping one row per tid and ordering rows by
 * create_at, latest first.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;

@Table(name = "history_msg")
public class HistoryMsg extends Model implements Comparable<HistoryMsg> {
    /**
     * Unique with REPLACE: saving another message with the same tid overwrites the earlier row.
     */
    @Column(name = "tid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String tid;
    @Column(name = "rid")
    public String rid;
    @Column(name = "uid")
    public String uid;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatar_thumb")
    public String avatar_thumb;
    @Column(name = "mask")
    public String mask;
    @Column(name = "create_at")
    public String create_at;
    @Column(name = "last_view")
    public String last_view;
    @Column(name = "isgift")
    public String isgift;
    @Column(name = "isnew")
    public String isnew;
    @Column(name = "img")
    public String img;
    @Column(name = "hasimg")
    public String hasimg;
    @Column(name = "content")
    public String content;
    public ArrayList<TimeLineImg> imgs;
    public OrderDetail gift_order;


    /**
     * Reversed string comparison, so larger create_at sorts first; e.g. "20" comes before "19",
     * while "9" against "10" compares as text. create_at must be non-null on both objects.
     */
    @Override
    public int compareTo(HistoryMsg msg) {
        return msg.create_at.compareTo(create_at);
    }
}
