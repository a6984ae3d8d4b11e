/*
 * Record that can sit in a MultipleDataImpl list and travel through an Android Parcel. Its sixteen
 * string fields are written by writeToParcel and read by the Parcel constructor in one shared
 * order, and CREATOR links that constructor to Android's unparceling.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelInfo implements MultipleDataImpl,Parcelable{
    public String id;
    public String name;
    public String slogan;
    public String info;
    public String isdel;
    public String status;
    public String add_time;
    public String comment_count;
    public String article_count;
    public String logo;
    public String img;
    public String follows;
    public String isfollow;
    public String share_content;
    public String share_title;
    public String share_url;

    /**
     * Needed for building instances field by field, since declaring the Parcel constructor removes
     * Java's default one.
     */
    public ChannelInfo() {
    }

    /**
     * Sixteen reads mirror the writes below one for one; a new field must go in at the same
     * position on both sides or every later field gets the wrong value.
     */
    public ChannelInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        slogan = in.readString();
        info = in.readString();
        isdel = in.readString();
        status = in.readString();
        add_time = in.readString();
        comment_count = in.readString();
        article_count = in.readString();
        logo = in.readString();
        img = in.readString();
        follows = in.readString();
        isfollow = in.readString();
        share_content = in.readString();
        share_title = in.readString();
        share_url = in.readString();
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(slogan);
        dest.writeString(info);
        dest.writeString(isdel);
        dest.writeString(status);
        dest.writeString(add_time);
        dest.writeString(comment_count);
        dest.writeString(article_count);
        dest.writeString(logo);
        dest.writeString(img);
        dest.writeString(follows);
        dest.writeString(isfollow);
        dest.writeString(share_content);
        dest.writeString(share_title);
        dest.writeString(share_url);
    }

    /**
     * Android finds this by name to rebuild ChannelInfo objects and arrays from a Parcel.
     */
    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
}
