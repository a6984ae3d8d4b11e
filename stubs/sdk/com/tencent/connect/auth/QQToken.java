// Stand-in for the QQ SDK's QQToken: the openid the app set.
package com.tencent.connect.auth;

public class QQToken {
    private String mOpenId;

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getOpenId() {
        return mOpenId;
    }
}
