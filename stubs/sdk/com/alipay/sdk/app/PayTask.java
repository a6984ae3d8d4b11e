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
            return "resultStatus={9000};result={" + orderInfo + "&success=\"true\"};memo={}";
        }
        return "resultStatus={6001};result={};memo={payment cancelled}";
    }
}
