/*
 * Plain record of two avatar strings, with no logic.
 */
package cn.lannedor.flygift.bean;

public class UploadImg {
    public String avatar;
    public String avatar_url;
}
