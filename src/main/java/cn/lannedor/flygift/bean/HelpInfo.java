/*
 * Holds one help entry: an id, a title and its info text.
 */
package cn.lannedor.flygift.bean;

public class HelpInfo {
	public String id;
	public String title;
	public String info;
}
