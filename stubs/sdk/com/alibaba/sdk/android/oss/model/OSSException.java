// Stand-in for the Alibaba OSS 1.x OSSException: an upload that did not succeed.
package com.alibaba.sdk.android.oss.model;

public class OSSException extends Exception {

    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
