/*
 * A cart line passed between components as a Parcelable. writeToParcel writes twelve strings and
 * one byte, and the Parcel constructor reads them in the same order. isSelect travels as a byte, 1
 * for true and 0 for false, between img and attr, so its position must stay matched on both sides.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

// 购物车信息
public class ShoppingCarInfo implements Parcelable {
    public String id;

    public String userId;

    public String uuid;//本地uuid

    public String uuid_str;//商品SN

    public String item_id;//商品id

    public String title;//商品名称

    public String name;//商品属性名称

    public String price;//商品价格

    public String num;//购买数量

    public String attr_id;//商品属性id

    public String img;//商品图片

    /**
     * False for new objects; unparcelling restores whatever value was written.
     */
    public boolean isSelect = false;//是否选中

    public String attr;//属性

    public ShoppingCarInfo() {
    }

    /**
     * Protected, so code outside the package or subclasses gets instances from a Parcel through
     * CREATOR.
     */
    protected ShoppingCarInfo(Parcel in) {
        id = in.readString();
        userId = in.readString();
        uuid = in.readString();
        uuid_str = in.readString();
        item_id = in.readString();
        title = in.readString();
        name = in.readString();
        price = in.readString();
        num = in.readString();
        attr_id = in.readString();
        img = in.readString();
        // Any nonzero byte reads as true; writeToParcel only ever writes 0 or 1.
        isSelect = in.readByte() != 0;
        attr = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(uuid);
        dest.writeString(uuid_str);
        dest.writeString(item_id);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(num);
        dest.writeString(attr_id);
        dest.writeString(img);
        // Example: isSelect true writes byte 1, which the reader turns back into true.
        dest.writeByte((byte) (isSelect ? 1 : 0));
        dest.writeString(attr);
    }

    public static final Parcelable.Creator<ShoppingCarInfo> CREATOR = new Parcelable.Creator<ShoppingCarInfo>() {
        @Override
        public ShoppingCarInfo createFromParcel(Parcel in) {
            return new ShoppingCarInfo(in);
        }

        @Override
        public ShoppingCarInfo[] newArray(int size) {
            return new ShoppingCarInfo[size];
        }
    };
}
