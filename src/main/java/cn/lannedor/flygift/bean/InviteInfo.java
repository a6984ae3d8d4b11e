/*
 * Holds invite share content: a title, URL, description and image.
 */
package cn.lannedor.flygift.bean;

public class InviteInfo {
	public String title;
	public String url;
	public String desc;
	public String img;
}
