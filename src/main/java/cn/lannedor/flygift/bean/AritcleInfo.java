/*
 * Carries one article block, made of seven strings and a nested AritcleProductInfo, through an
 * Android Parcel. writeToParcel flattens the fields in a fixed order, the Parcel constructor reads
 * them back in that order, and CREATOR connects the two for unparceling.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AritcleInfo implements Parcelable{
	public String type;
	public String content;
	public String poster;
	public String width;
	public String height;
	public String title;
	public String isbold;
	public AritcleProductInfo data;

	public AritcleInfo() {
		super();
	}

	/**
	 * Reads in exactly the order writeToParcel writes; a Parcel holds no field names, so
	 * reordering either side shifts every later value.
	 */
	public AritcleInfo(Parcel source){
		type = source.readString();
		content = source.readString();
		poster = source.readString();
		width = source.readString();
		height = source.readString();
		title = source.readString();
		isbold = source.readString();
		// The nested class's loader lets the Parcel find AritcleProductInfo's CREATOR; a null data
		// written by writeParcelable reads back as null.
		data = source.readParcelable(AritcleProductInfo.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(content);
		dest.writeString(poster);
		dest.writeString(width);
		dest.writeString(height);
		dest.writeString(title);
		dest.writeString(isbold);
		dest.writeParcelable(data,flags);
	}

	/**
	 * Android looks this field up by name to rebuild instances, so it has to stay public, static
	 * and named CREATOR.
	 */
	public static final Parcelable.Creator<AritcleInfo> CREATOR = new Parcelable.Creator<AritcleInfo>(){

		@Override
		public AritcleInfo createFromParcel(Parcel source) {
			return new AritcleInfo(source);
		}

		@Override
		public AritcleInfo[] newArray(int size) {
			return new AritcleInfo[size];
		}
	};
}
