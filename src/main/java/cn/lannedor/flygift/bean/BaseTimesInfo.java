/*
 * Plain string holder for one record with ids, image, flags, status and creation and last-view
 * times.
 */
package cn.lannedor.flygift.bean;

public class BaseTimesInfo {
	public String id;
	public String type;
	public String img;
	/** 第三方用户uid */
	public String target_uid;
	/** 当前用户的uid */
	public String create_uid;
	public String flag;
	public String status;
	public String create_at;
	public String last_view;
}
