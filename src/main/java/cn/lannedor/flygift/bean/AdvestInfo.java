/*
 * Plain public-field holder for one entry with id, name, image, link type, type and URL strings.
 */
package cn.lannedor.flygift.bean;

public class AdvestInfo {
	public String id;
	public String name;
	public String image;
	public String link_type;
	/** 跳转路径类型(pid:产品 aid:文章，tags:标签 forum:论坛,url:自定义链接) */
	public String type;
	public String url;
}
