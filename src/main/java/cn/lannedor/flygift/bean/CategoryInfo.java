/*
 * Lets a category's id and name travel in a Parcel. They are written and read in the same order.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An article category (a home tab), from Socketv2/articleCates.
 */
public class CategoryInfo implements Parcelable {
	public String id;
	public String name;

	public CategoryInfo() {
	}

	/**
	 * Must read id before name, matching writeToParcel, or the two values swap.
	 */
	public CategoryInfo(Parcel source) {
		id = source.readString();
		name = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<CategoryInfo> CREATOR = new Parcelable.Creator<CategoryInfo>() {

		@Override
		public CategoryInfo createFromParcel(Parcel source) {
			return new CategoryInfo(source);
		}

		@Override
		public CategoryInfo[] newArray(int size) {
			return new CategoryInfo[size];
		}
	};
}
