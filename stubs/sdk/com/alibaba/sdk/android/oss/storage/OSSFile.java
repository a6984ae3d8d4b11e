// Stand-in for the Alibaba OSS 1.x OSSFile: uploads one local file to its object key, blocking.
package com.alibaba.sdk.android.oss.storage;

import android.util.Base64;

import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.model.OSSException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OSSFile {
    private final OSSService mService;
    private final OSSBucket mBucket;
    private final String mKey;
    private String mPath;
    private String mContentType;
    private boolean mCheckMd5;

    public OSSFile(OSSService service, OSSBucket bucket, String key) {
        mService = service;
        mBucket = bucket;
        mKey = key;
    }

    public void setUploadFilePath(String path, String contentType) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        mPath = path;
        mContentType = contentType;
    }

    public String getUploadFilePath() {
        return mPath;
    }

    /** The upload then carries a Content-MD5 header for the server to check. */
    public void enableUploadCheckMd5sum() {
        mCheckMd5 = true;
    }

    public void upload() throws OSSException {
        byte[] data;
        String md5 = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(mPath);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            data = bytes.toByteArray();
            if (mCheckMd5) {
                md5 = Base64.encodeToString(MessageDigest.getInstance("MD5").digest(data), Base64.NO_WRAP);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new OSSException("cannot read " + mPath, e);
        }
        mService.put(mBucket, mKey, data, mContentType, md5);
    }
}
