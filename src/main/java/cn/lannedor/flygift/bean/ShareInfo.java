package cn.lannedor.flygift.bean;

/**
 * Every field is a string; the image is given only by its address in bitmapUrl.
 */
public class ShareInfo {
    public String title;// 分享标题
    public String msg;// 分享内容
    public String bitmapUrl;// 分享图片网址
    public String url;// 分享网址
}
