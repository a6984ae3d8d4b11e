/*
 * Carries one delivery address between components as a Parcelable. The Parcel constructor reads
 * the eight strings in the same order writeToParcel writes them, so a field added to one must be
 * added to the other at the same place.
 */
package cn.lannedor.flygift.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A delivery address (User/address, User/getDefaultAddress). isdefault is "1" for the default one.
 */
public class AddressInfo implements Parcelable {
	public String id;
	public String consignee;
	public String mobile;
	public String province;
	public String city;
	public String area;
	public String address;
	public String isdefault;

	/**
	 * An empty constructor, so an address can be filled field by field.
	 */
	public AddressInfo() {
	}

	public AddressInfo(Parcel source) {
		id = source.readString();
		consignee = source.readString();
		mobile = source.readString();
		province = source.readString();
		city = source.readString();
		area = source.readString();
		address = source.readString();
		isdefault = source.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(consignee);
		dest.writeString(mobile);
		dest.writeString(province);
		dest.writeString(city);
		dest.writeString(area);
		dest.writeString(address);
		dest.writeString(isdefault);
	}

	/**
	 * Android looks up this static CREATOR to rebuild one AddressInfo or an array of them from a
	 * parcel.
	 */
	public static final Parcelable.Creator<AddressInfo> CREATOR = new Parcelable.Creator<AddressInfo>() {

		@Override
		public AddressInfo createFromParcel(Parcel source) {
			return new AddressInfo(source);
		}

		@Override
		public AddressInfo[] newArray(int size) {
			return new AddressInfo[size];
		}
	};
}
