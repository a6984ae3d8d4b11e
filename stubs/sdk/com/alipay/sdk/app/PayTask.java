// Stand-in for Alipay's PayTask: no Alipay here, so every payment comes back cancelled (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    /**
     * Tests only: when true, pay() answers resultStatus 9000 (paid) instead of 6001 (cancelled).
     * App code never sets it.
     */
    public static volatile boolean testPaid = false;

    public PayTask(Activity activity) {
    }

    /** Blocking like Alipay's; answers in Alipay's "resultStatus={..};result={..};memo={..}" form. */
    public String pay(String orderInfo) {
        if (testPaid) {
            notifyPaid(orderInfo);
            return "resultStatus={9000};result={" + orderInfo + "&success=\"true\"};memo={}";
        }
        return "resultStatus={6001};result={};memo={payment cancelled}";
    }

    /** What Alipay's server does on a payment: it posts the trade's status to the order's notify_url. */
    private static void notifyPaid(String orderInfo) {
        java.util.Map<String, String> fields = new java.util.HashMap<>();
        // pairs are key="value"; a value (the notify_url) may hold a '&' of its own
        for (String pair : orderInfo.split("&(?=\\w+=\")")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1).replace("\"", ""));
            }
        }
        try {
            java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(fields.get("notify_url")).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            String body = "out_trade_no=" + java.net.URLEncoder.encode(fields.get("out_trade_no"), "UTF-8")
                    + "&total_fee=" + fields.get("total_fee") + "&trade_status=TRADE_SUCCESS&pay_type=alipay";
            http.getOutputStream().write(body.getBytes("UTF-8"));
            http.getInputStream().close();
        } catch (Exception e) {
            // a notify that cannot be sent leaves the order unpaid on the server, as it would be
        }
    }
}
