// Stand-in for the WeChat SDK: WeChat is installed; it prints one line of each sign-in or share request that
// reaches it and answers with the user's cancel through the app's WXEntryActivity; a payment is answered as
// cancelled through WXPayEntryActivity.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    /**
     * Tests only: when true, a PayReq is answered ERR_OK (paid) instead of ERR_USER_CANCEL.
     * App code never sets it.
     */
    public static volatile boolean testPaid = false;

    private static final String EXTRA_COMMAND = "_wxapi_command_type";
    private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";

    private WXAPIFactory() {
    }

    /** The merchant's notify URL that WeChat's server holds for this app: it posts each paid order there. */
    private static final String NOTIFY_URL = "http://shop.api.example/index.php?m=Gift&a=payNotify";

    private static void notifyPaid(String orderId) {
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(NOTIFY_URL).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            String body = "out_trade_no=" + java.net.URLEncoder.encode(String.valueOf(orderId), "UTF-8")
                    + "&trade_status=TRADE_SUCCESS&pay_type=weixin";
            http.getOutputStream().write(body.getBytes("UTF-8"));
            http.getInputStream().close();
        } catch (Exception e) {
            // a notify that cannot be sent leaves the order unpaid on the server, as it would be
        }
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            /**
             * A PayReq starts <package>.wxapi.WXPayEntryActivity with a cancelled (or, under testPaid,
             * successful) answer; a sign-in or a share starts <package>.wxapi.WXEntryActivity with the
             * user's cancel. handleIntent reads the answer.
             */
            @Override
            public boolean sendReq(BaseReq req) {
                String entry = ".wxapi.WXEntryActivity";
                int errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                if (req instanceof PayReq) {
                    if (testPaid) {
                        notifyPaid(((PayReq) req).prepayId);
                        errCode = BaseResp.ErrCode.ERR_OK;
                    }
                    entry = ".wxapi.WXPayEntryActivity";
                } else if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                    Object page = share.message == null ? null : share.message.mediaObject;
                    System.out.println("WeChat share: " + (share.message == null ? null : share.message.title) + " "
                            + (page instanceof WXWebpageObject ? ((WXWebpageObject) page).webpageUrl : null) + " scene "
                            + (share.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments" : "friend"));
                } else if (req instanceof SendAuth.Req) {
                    System.out.println("WeChat sign-in: scope " + ((SendAuth.Req) req).scope + ", state " + ((SendAuth.Req) req).state);
                } else {
                    return false;
                }
                final Intent intent = new Intent()
                        .setClassName(context.getPackageName(), context.getPackageName() + entry)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_COMMAND, req.getType())
                        .putExtra(EXTRA_ERRCODE, errCode);
                new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp;
                switch (intent == null ? 0 : intent.getIntExtra(EXTRA_COMMAND, 0)) {
                    case ConstantsAPI.COMMAND_PAY_BY_WX:
                        resp = new PayResp();
                        break;
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        resp = new SendAuth.Resp();
                        break;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                        resp = new SendMessageToWX.Resp();
                        break;
                    default:
                        return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
