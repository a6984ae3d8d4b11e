// Stand-in for the Alibaba OSS 1.x AccessControlList: the access level of a bucket.
package com.alibaba.sdk.android.oss.model;

public enum AccessControlList {
    PRIVATE
}
