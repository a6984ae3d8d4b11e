/*
 * Plain record of six string fields, including version and url, with no logic.
 */
package cn.lannedor.flygift.bean;

public class SoftInfo {
    public String version;
    public String url;
    public String page_url;
    public String intro;
    public String mastbe;
    public String plist;
}
