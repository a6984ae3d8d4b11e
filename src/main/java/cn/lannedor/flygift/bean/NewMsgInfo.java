/*
 * ActiveAndroid model for the timeline_msgs table whose images and gift order live in their own
 * tables, linked by setting their mid to this message's id. Saving the row alone stores neither
 * imgs nor gift_order; saveImages and saveOrder write them, and getImages and getProduct read them
 * back by the same id. compareTo orders messages by create_at, latest first.
 */
package cn.lannedor.flygift.bean;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "timeline_msgs")
public class NewMsgInfo extends Model implements MultipleDataImpl, Comparable<NewMsgInfo> {
    /**
     * Unique with REPLACE: saving a message with an existing _id overwrites it.
     */
    @Column(name = "_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    public String id;
    @Column(name = "tid")
    public String tid;
    @Column(name = "uid")
    public String uid;
    @Column(name = "type")
    public String type;
    @Column(name = "create_at")
    public String create_at;
    @Column(name = "edit_at")
    public String edit_at;
    @Column(name = "status")
    public String status;
    /**
     * Field postion maps to column position; postionstr is a separate column.
     */
    @Column(name = "position")
    public String postion;
    @Column(name = "weather")
    public String weather;
    @Column(name = "content")
    public String content;
    @Column(name = "postionstr")
    public String postionstr;
    public OrderDetail gift_order;
    public List<TimeLineImg> imgs;

    /**
     * Reversed string comparison on create_at, so larger values sort first; both must be non-null.
     */
    @Override
    public int compareTo(NewMsgInfo infoBase) {
        return infoBase.create_at.compareTo(create_at);
    }

    /**
     * Deletes stored images for this id first, so repeated calls replace them; a null imgs leaves
     * stored images untouched, while an empty list clears them.
     */
    public void saveImages() {
        if (imgs != null) {
            new Delete().from(TimeLineImg.class).where("mid=?", id).execute();
            for (TimeLineImg timeLineImg : imgs) {
                timeLineImg.mid = id;
                timeLineImg.save();
            }
        }
    }

    /**
     * saveConfigName runs before save so the packed labels string is written with the row;
     * saveProduct stores items under the order's uuid.
     */
    public void saveOrder() {
        if (gift_order != null) {
            gift_order.mid = id;
            gift_order.saveConfigName();
            gift_order.saveProduct();
            gift_order.save();
        }
    }

    public List<TimeLineImg> getImages() {
        // Returns the images saved under this id by saveImages.
        return new Select().from(TimeLineImg.class).where("mid=?", id).execute();
    }

    /**
     * Loads the one order saved for this mid and refills config_names and item, which are not
     * columns; returns null when none exists.
     */
    public OrderDetail getProduct() {
        OrderDetail detail = new Select().from(OrderDetail.class).where("mid=?", id).executeSingle();
        if (detail != null){
            detail.config_names = detail.getConfigName();
            detail.item = detail.getProduct();
        }
        return detail;
    }
}
