/*
 * Plain record of login result fields; ret is an int while expires_in stays a string.
 */
package cn.lannedor.flygift.bean;

public class QQAuthorInfo {
    public String access_token;
    public String openid;
    public String pay_token;
    public String pf;
    public String pfkey;
    public String expires_in;
    public String msg;
    public int ret;
}
