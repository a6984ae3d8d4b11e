// Stand-in for the Alibaba OSS 1.x OSSBucket: a bucket name with its host id.
package com.alibaba.sdk.android.oss.storage;

import com.alibaba.sdk.android.oss.model.AccessControlList;

public class OSSBucket {
    private final String mBucketName;
    private String mHostId;

    public OSSBucket(String bucketName) {
        mBucketName = bucketName;
    }

    /** Accepted: uploads are sent the same way for every access level. */
    public void setBucketACL(AccessControlList acl) {
    }

    public void setBucketHostId(String hostId) {
        mHostId = hostId;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getBucketHostId() {
        return mHostId;
    }
}
