// Stand-in for the Alibaba OSS 1.x TokenGenerator: the app's signer; its token becomes the Authorization header.
package com.alibaba.sdk.android.oss.model;

public interface TokenGenerator {
    String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource);
}
