// Stand-in for the Alibaba OSS 1.x OSSServiceProvider: hands out the one upload service.
package com.alibaba.sdk.android.oss;

public final class OSSServiceProvider {
    private static final OSSService sService = new OSSService();

    private OSSServiceProvider() {
    }

    public static OSSService getService() {
        return sService;
    }
}
