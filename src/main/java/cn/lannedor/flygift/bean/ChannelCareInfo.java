/*
 * Record usable in MultipleDataImpl lists, holding channel strings and one nested NewsInfo
 * article.
 */
package cn.lannedor.flygift.bean;

public class ChannelCareInfo implements MultipleDataImpl{
	public String id;
	public String name;
	public String logo;
	public String img;
	public String slogan;
	public String article_time;
	public String comment_count;
	public String article_count;
	public NewsInfo article;
}
