/*
 * A product line stored in the ActiveAndroid table order_product and passed between components as
 * a Parcelable. Only uuid, title, thumb, img, intro, price and attr are mapped to columns; the
 * other fields are never saved. Parcelling carries just uuid, title, thumb, img and intro, so
 * price, attr and the detail fields come back null after a round trip.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "order_product")
public class OrderProduct extends Model implements Parcelable{
    /**
     * Has no Column annotation, so ActiveAndroid does not store it.
     */
    public String id;

    public String userId;
    public String num;

    @Column(name = "uuid")
    public String uuid;
    @Column(name = "title")
    public String title;
    @Column(name = "thumb")
    public String thumb;
    @Column(name = "img")
    public String img;
    @Column(name = "intro")
    public String intro;
    @Column(name = "price")
    public String price;
    public String site_id;
    public String name;
    // 下面是详情数据
    public String item_id;
    public String uuid_str;//商品SN
    @Column(name = "attr")
    public String attr;//属性
    public String attr_id;//属性id

    public static final Creator<OrderProduct> CREATOR = new Creator<OrderProduct>() {
        @Override
        public OrderProduct createFromParcel(Parcel in) {
            return new OrderProduct(in);
        }

        @Override
        public OrderProduct[] newArray(int size) {
            return new OrderProduct[size];
        }
    };

    /**
     * ActiveAndroid needs a public no-argument constructor to build objects when loading rows.
     */
    public OrderProduct() {
    }

    /**
     * Reads in the same order writeToParcel writes; a field added to one side must go at the same
     * position on the other.
     */
    public OrderProduct(Parcel in) {
        uuid = in.readString();
        title = in.readString();
        thumb = in.readString();
        img = in.readString();
        intro = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uuid);
        parcel.writeString(title);
        parcel.writeString(thumb);
        parcel.writeString(img);
        parcel.writeString(intro);
    }
}
