/*
 * Wraps one image URL so it can travel in a Parcel.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a product shown in an article; travels inside AritcleProductInfo's parcel.
 */
public class ProductImg implements Parcelable {
	public String url;

	/**
	 * The only constructor takes a Parcel. CREATOR calls it, and it reads the string writeToParcel
	 * wrote.
	 */
	public ProductImg(Parcel source) {
		url = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
	}

	public static final Parcelable.Creator<ProductImg> CREATOR = new Parcelable.Creator<ProductImg>() {

		@Override
		public ProductImg createFromParcel(Parcel source) {
			return new ProductImg(source);
		}

		@Override
		public ProductImg[] newArray(int size) {
			return new ProductImg[size];
		}
	};
}
