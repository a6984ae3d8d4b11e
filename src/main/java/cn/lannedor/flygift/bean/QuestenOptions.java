/*
 * A tree node of options that can be parcelled: each instance holds twelve strings and a child
 * list of the same type. writeToParcel writes the strings and then the list through
 * writeTypedList, which calls each child's writeToParcel in turn. The Parcel constructor reads the
 * strings in the same order and then rebuilds the list through CREATOR, so the nested tree is
 * restored depth first.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class QuestenOptions implements Parcelable{
    public String id;
    public String name;
    public String pid;
    public String tid;
    public String ordid;
    public String status;
    public String img;
    public String banner;
    public String color;
    public String pay_intro;
    public String intro;
    public String price;

    public ArrayList<QuestenOptions> options;

    public QuestenOptions() {
    }

    public QuestenOptions(Parcel in) {
        id = in.readString();
        name = in.readString();
        pid = in.readString();
        tid = in.readString();
        ordid = in.readString();
        status = in.readString();
        img = in.readString();
        banner = in.readString();
        color = in.readString();
        pay_intro = in.readString();
        intro = in.readString();
        price = in.readString();
        // In a new object options is still null here, so a fresh list is made for readTypedList to
        // fill; a list written as null comes back empty rather than null.
        if(options == null) options = new ArrayList<QuestenOptions>();
        // Must come after the strings, matching where writeTypedList sits at the end of
        // writeToParcel.
        in.readTypedList(options, QuestenOptions.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(pid);
        dest.writeString(tid);
        dest.writeString(ordid);
        dest.writeString(status);
        dest.writeString(img);
        dest.writeString(banner);
        dest.writeString(color);
        dest.writeString(pay_intro);
        dest.writeString(intro);
        dest.writeString(price);
        // a null list is written as -1 so the reader always finds a list header
        dest.writeTypedList(options);
    }

    /**
     * Declared after the constructor that uses it, but static initialisation runs before any
     * instance exists, so the reference in the constructor is valid.
     */
    public static final Creator<QuestenOptions> CREATOR = new Creator<QuestenOptions>() {
        @Override
        public QuestenOptions createFromParcel(Parcel in) {
            return new QuestenOptions(in);
        }

        @Override
        public QuestenOptions[] newArray(int size) {
            return new QuestenOptions[size];
        }
    };
}
