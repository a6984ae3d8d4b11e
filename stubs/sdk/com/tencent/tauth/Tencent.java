// Stand-in for the QQ SDK: there is no QQ, so login and share end in onCancel and no session is ever valid.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private final QQToken mToken = new QQToken();

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public boolean isSessionValid() {
        return false;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        cancel(listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        cancel(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        cancel(listener);
    }

    /** No QQ screen is ever started, so no result belongs to QQ. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** No intent carries a QQ login answer; the listener is not called. */
    public static void handleLoginData(Intent data, IUiListener listener) {
    }

    /** No intent carries a QQ share answer; the listener is not called. */
    public static void handleResultData(Intent data, IUiListener listener) {
    }

    public void releaseResource() {
    }

    public QQToken getQQToken() {
        return mToken;
    }

    /** Accepted: no QQ call here needs the token. */
    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    private static void cancel(final IUiListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onCancel);
        }
    }
}
