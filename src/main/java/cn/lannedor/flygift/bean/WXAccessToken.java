/*
 * Holds token fields as plain values; expires_in is a long and the rest are strings.
 */
package cn.lannedor.flygift.bean;

public class WXAccessToken {
    public String access_token;
    public long expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
    public String unionid;
}
