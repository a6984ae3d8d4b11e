/*
 * Record usable in MultipleDataImpl lists; parent holds another ForumInfo of the same shape, so
 * entries can nest.
 */
package cn.lannedor.flygift.bean;

public class ForumInfo implements MultipleDataImpl{
	public String id;
	public String channel_id;
	public String pid;
	public String uid;
	public String uname;
	public String info;
	public String add_time;
	public String status;
	public String isadmin;
	public String isdel;
	public String avatar;
	public ForumInfo parent;
}
