// Stand-in for the Alibaba OSS 1.x ClientConfiguration: connection settings of the uploads.
package com.alibaba.sdk.android.oss.model;

public class ClientConfiguration {
    private int mConnectTimeout = 15 * 1000;
    private int mSocketTimeout = 15 * 1000;

    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        mSocketTimeout = socketTimeout;
    }

    /** Kept only: each upload here is one blocking request. */
    public void setMaxConnections(int maxConnections) {
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public int getSocketTimeout() {
        return mSocketTimeout;
    }
}
