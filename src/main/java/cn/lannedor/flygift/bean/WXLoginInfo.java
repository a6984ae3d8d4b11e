/*
 * Bundles an int status with a UserInfo and a session_id string; it has no logic.
 */
package cn.lannedor.flygift.bean;

public class WXLoginInfo {
    public int status;
    public UserInfo user;
    public String session_id;
}
