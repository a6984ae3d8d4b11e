package cn.lannedor.flygift.bean;

/**
 * An article in a list (articleList pages, a followed channel's latest article). add_time is unix
 * seconds; likes is shown as text.
 */
public class NewsInfo implements MultipleDataImpl {
	public String id;
	public String title;
	public String img;
	public String likes;
	public String add_time;
}
