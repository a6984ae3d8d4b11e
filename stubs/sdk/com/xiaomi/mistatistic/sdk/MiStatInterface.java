// Stand-in for Xiaomi statistics: accepts the events and records nothing.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public final class MiStatInterface {

    private MiStatInterface() {
    }

    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void recordCountEvent(String category, String key) {
    }

    public static void recordPageStart(Context context, String pageName) {
    }

    public static void recordPageEnd() {
    }
}
