/*
 * Carries a product's strings and its ProductImg list through an Android Parcel. writeToParcel and
 * the Parcel constructor must list the same fields in the same order, and CREATOR hands Parcels to
 * that constructor.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AritcleProductInfo implements Parcelable{
	public String uuid;
	public String title;
	public String seo_title;
	public String intro;
	public String seo_desc;
	public String mprice;
	public String price;
	public String isdel;
	public String goods_stock;
	public ArrayList<ProductImg> imgs;

	/**
	 * This is the only constructor declared, so the class has no no-argument constructor.
	 */
	public AritcleProductInfo(Parcel source) {
		uuid = source.readString();
		title = source.readString();
		seo_title = source.readString();
		intro = source.readString();
		seo_desc = source.readString();
		mprice = source.readString();
		price = source.readString();
		isdel = source.readString();
		goods_stock = source.readString();
		// Pairs with writeList below; the ProductImg loader lets each element be rebuilt, and a
		// list written as null reads back as null.
		imgs = source.readArrayList(ProductImg.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(title);
		dest.writeString(seo_title);
		dest.writeString(intro);
		dest.writeString(seo_desc);
		dest.writeString(mprice);
		dest.writeString(price);
		dest.writeString(isdel);
		dest.writeString(goods_stock);
		// Must stay last, matching the read order in the Parcel constructor.
		dest.writeList(imgs);
	}


	public static final Parcelable.Creator<AritcleProductInfo> CREATOR = new Parcelable.Creator<AritcleProductInfo>(){

		@Override
		public AritcleProductInfo createFromParcel(Parcel source) {
			return new AritcleProductInfo(source);
		}

		@Override
		public AritcleProductInfo[] newArray(int size) {
			return new AritcleProductInfo[size];
		}
	};
	
}
