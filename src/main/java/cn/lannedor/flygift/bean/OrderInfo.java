/*
 * Holds one order's details (share text, price, product and receiver address) as strings so the
 * whole record can be passed between Android components as a Parcelable. writeToParcel writes the
 * eighteen fields in a fixed order, and the Parcel constructor reads them back in exactly that
 * order. The two lists must change together, because a field added to one side but not the other
 * shifts every later value. remark and audio keep their initial values only when built with the
 * no-argument constructor; after unparcelling they hold whatever was written, null included.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订单详情
 */
public class OrderInfo implements Parcelable {
    public String orderId;

    public String shareurl;//分享网址
    public String shareimg;//分享图片
    public String sharetitle;//分享标题
    public String sharecontent;//分享内容摘要
    public String remark = "";
    public String order_price;//实付金额
    public String item_title;
    public String item_img;//产品图片
    public String ismystery;//是否匿名
    public String is_sendme;//是否代发

    public String receiver_name;
    public String receiver_mobile;
    public String receiver_province;//省
    public String receiver_city;//城市
    public String receiver_area;//区域
    public String receiver_address;//地址
    public String audio = "";//语音链接

    /**
     * Android finds this static field by name to rebuild an OrderInfo from a Parcel; it delegates
     * to the Parcel constructor.
     */
    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            // Only allocates the array; every element stays null.
            return new OrderInfo[size];
        }
    };

    /**
     * Leaves every field null except remark and audio, which keep their field initializers.
     */
    public OrderInfo() {
    }

    public OrderInfo(Parcel in) {
        orderId = in.readString();
        shareurl = in.readString();
        shareimg = in.readString();
        sharetitle = in.readString();
        sharecontent = in.readString();
        remark = in.readString();
        order_price = in.readString();
        item_title = in.readString();
        item_img = in.readString();
        ismystery = in.readString();
        is_sendme = in.readString();
        receiver_name = in.readString();
        receiver_mobile = in.readString();
        receiver_province = in.readString();
        receiver_city = in.readString();
        receiver_area = in.readString();
        receiver_address = in.readString();
        audio = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order must match the reads in the Parcel constructor; the flags argument is not
        // used.
        parcel.writeString(orderId);
        parcel.writeString(shareurl);
        parcel.writeString(shareimg);
        parcel.writeString(sharetitle);
        parcel.writeString(sharecontent);
        parcel.writeString(remark);
        parcel.writeString(order_price);
        parcel.writeString(item_title);
        parcel.writeString(item_img);
        parcel.writeString(ismystery);
        parcel.writeString(is_sendme);
        parcel.writeString(receiver_name);
        parcel.writeString(receiver_mobile);
        parcel.writeString(receiver_province);
        parcel.writeString(receiver_city);
        parcel.writeString(receiver_area);
        parcel.writeString(receiver_address);
        parcel.writeString(audio);
    }
}
