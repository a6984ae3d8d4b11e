// Stand-in for the WeChat SDK: reports that WeChat is not installed; a payment is answered as cancelled.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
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
                return false;
            }

            /**
             * Only a PayReq is answered: <package>.wxapi.WXPayEntryActivity is started with a
             * cancelled (or, under testPaid, successful) answer that handleIntent reads.
             */
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) {
                    return false;
                }
                if (testPaid) {
                    notifyPaid(((PayReq) req).prepayId);
                }
                final Intent intent = new Intent()
                        .setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_COMMAND, ConstantsAPI.COMMAND_PAY_BY_WX)
                        .putExtra(EXTRA_ERRCODE, testPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL);
                new Handler(Looper.getMainLooper()).post(() -> context.startActivity(intent));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(EXTRA_COMMAND, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
