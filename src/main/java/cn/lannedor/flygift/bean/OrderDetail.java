/*
 * ActiveAndroid model for the order_detail table, one order per mid. config_names is stored in the
 * labels column as one comma-joined string: saveConfigName joins it and getConfigName splits it
 * back. Product items live in the OrderProduct table, tied by uuid through saveProduct and
 * getProduct. Fields without @Column, such as item_attr, user, the receiver fields and audio, are
 * not stored.
 */
package cn.lannedor.flygift.bean;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

@Table(name = "order_detail")
public class OrderDetail extends Model implements MultipleDataImpl {
    @Column(name = "uuid")
    public String uuid;
    /** 礼品码 */
    @Column(name = "config")
    public String config;
    @Column(name = "_id")
    public String id;
    @Column(name = "add_time")
    public String add_time;
    @Column(name = "status")
    public String status;
    @Column(name = "money")
    public String money;
    @Column(name = "type")
    public String type;
    /**
     * Unique with REPLACE: saving a second order with the same mid replaces the first.
     */
    @Column(name = "mid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String mid;
    @Column(name = "company_code")
    public String company_code;
    @Column(name = "delivery_code")
    public String delivery_code;
    @Column(name = "sharetitle")
    public String sharetitle;
    @Column(name = "sharecontent")
    public String sharecontent;
    @Column(name = "shareurl")
    public String shareurl;
    @Column(name = "shareimg")
    public String shareimg;
    /**
     * Private, so it is read and written only through saveConfigName and getConfigName.
     */
    @Column(name = "labels")
    private String labels;
    @Column(name = "remark")
    public String remark;

    /**
     * Not a column; rebuilt from labels by getConfigName.
     */
    public ArrayList<String> config_names;
    public List<OrderProduct> item;
    public String item_attr;
    public User user;
    public String receiver_name;
    public String receiver_address;
    public String receiver_area;
    public String receiver_province;
    public String receiver_city;
    public String receiver_mobile;
    public String is_sendme;
    public String audio;

    /**
     * Returns every OrderProduct whose uuid equals this order's uuid.
     */
    public List<OrderProduct> getProduct() {
        return new Select().from(OrderProduct.class).where("uuid=?", uuid).execute();
    }

    /**
     * Stamps each product with this order's uuid before saving, which is what getProduct later
     * matches on; a null item saves nothing.
     */
    public void saveProduct() {
        if (item != null) {
            for (OrderProduct product : item) {
                product.uuid = uuid;
                product.save();
            }
        }
    }

    /**
     * Joins with commas and drops the trailing one: ["a","b"] gives "a,b", an empty list gives "",
     * and null leaves labels unchanged. Labels must not contain commas, since getConfigName splits
     * on them.
     */
    public void saveConfigName() {
        if (config_names != null) {
            StringBuilder builder = new StringBuilder();
            for (String label : config_names) {
                builder.append(label).append(",");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            labels = builder.toString();
        }
    }

    /**
     * Null or empty labels give an empty list; "a,b" gives [a, b], and String.split drops trailing
     * empties, so "a," gives [a].
     */
    public ArrayList<String> getConfigName() {
        ArrayList<String> labelList = new ArrayList<>();
        if (!TextUtils.isEmpty(labels)) {
            String[] _labels = labels.split(",");
            if (_labels != null) {
                for (int i = 0; i < _labels.length; i++) {
                    labelList.add(_labels[i]);
                }
            }
        }
        return labelList;
    }


    /**
     * Inner, not static, so each User needs an enclosing OrderDetail instance to be created.
     */
    public class User {
        public String avatar;
        public String nickname;
        public String remark;

        public User() {
        }
    }
}
