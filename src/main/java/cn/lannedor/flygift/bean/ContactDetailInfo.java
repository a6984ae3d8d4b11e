/*
 * Contact profile held as plain strings, with getShowName choosing the name to display.
 */
package cn.lannedor.flygift.bean;

import android.text.TextUtils;

public class ContactDetailInfo {
	public String id;
	public String username;
	public String nickname;
	public String avatar;
	public String avatar_thumb;
	public String tag;
	public String gender;
	public String birthday;
	public String province;
	public String city;
	public String mask;
	public String status;
	
	/**
	 * Returns mask when it is non-empty, otherwise nickname, which may itself be null.
	 */
	public String getShowName(){
		return TextUtils.isEmpty(mask) ? nickname : mask;
	}
}
