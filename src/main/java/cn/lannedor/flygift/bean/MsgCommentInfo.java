/*
 * Record usable in MultipleDataImpl lists, with a read flag and a parent of the same type for
 * nesting.
 */
package cn.lannedor.flygift.bean;

public class MsgCommentInfo implements MultipleDataImpl{
	public String id;
	public String channel_id;
	public String pid;
	public String uid;
	public String uname;
	public String info;
	public String add_time;
	public String status;
	public String read;
	public String isdel;
	public String avatar;
	public MsgCommentInfo parent;
}
