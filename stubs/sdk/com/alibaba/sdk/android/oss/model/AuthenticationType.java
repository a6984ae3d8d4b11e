// Stand-in for the Alibaba OSS 1.x AuthenticationType: how requests are signed.
package com.alibaba.sdk.android.oss.model;

public enum AuthenticationType {
    ORIGIN_AKSK
}
