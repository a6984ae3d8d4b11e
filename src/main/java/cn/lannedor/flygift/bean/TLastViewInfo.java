/*
 * Maps each field to a column of the ActiveAndroid table lastview_info. The id field is stored in
 * a column named _id, and last_view keeps its time as text.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * 查询最近会话
 */
@Table(name = "lastview_info")
public class TLastViewInfo extends Model {
    @Column(name = "_id")
    public String id;
    @Column(name = "uid")
    public String uid;
    @Column(name = "tid")
    public String tid;// 云通讯ID
    @Column(name = "rid")
    public String rid;// 会话ID
    @Column(name = "last_view")
    public String last_view;//最后一次会话时间
}
