// Stand-in for the Alibaba OSS 1.x OSSService: PUTs files over HTTP to http://<bucket>.<host id>/<key>.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OSSService {
    private String mHostId;
    private TokenGenerator mTokenGenerator;
    private long mClockOffset;
    private ClientConfiguration mConfiguration = new ClientConfiguration();

    OSSService() {
    }

    /** Accepted; the uploads need no context. */
    public void setApplicationContext(Context context) {
    }

    public void setGlobalDefaultHostId(String hostId) {
        mHostId = hostId;
    }

    /** Accepted: uploads are sent the same way for every access level. */
    public void setGlobalDefaultACL(AccessControlList acl) {
    }

    /** Accepted; every request is signed through the token generator. */
    public void setAuthenticationType(AuthenticationType type) {
    }

    public void setGlobalDefaultTokenGenerator(TokenGenerator generator) {
        mTokenGenerator = generator;
    }

    /** The Date header follows this clock from now on. */
    public void setCustomStandardTimeWithEpochSec(long epochSec) {
        mClockOffset = epochSec * 1000 - System.currentTimeMillis();
    }

    public void setClientConfiguration(ClientConfiguration configuration) {
        mConfiguration = configuration;
    }

    public OSSBucket getOssBucket(String bucketName) {
        OSSBucket bucket = new OSSBucket(bucketName);
        bucket.setBucketHostId(mHostId);
        return bucket;
    }

    public OSSFile getOssFile(OSSBucket bucket, String objectKey) {
        return new OSSFile(this, bucket, objectKey);
    }

    /** Used by OSSFile.upload(): one signed PUT of data; anything but a 2xx answer throws. */
    public void put(OSSBucket bucket, String key, byte[] data, String contentType, String md5) throws OSSException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date(System.currentTimeMillis() + mClockOffset));
        String resource = "/" + bucket.getBucketName() + "/" + key;
        try {
            String token = mTokenGenerator == null ? null
                    : mTokenGenerator.generateToken("PUT", md5, contentType, date, "", resource);
            URL url = new URL("http://" + bucket.getBucketName() + "." + bucket.getBucketHostId() + "/" + key);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(mConfiguration.getConnectTimeout());
                connection.setReadTimeout(mConfiguration.getSocketTimeout());
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                connection.setRequestProperty("Date", date);
                connection.setRequestProperty("Content-Type", contentType);
                if (md5.length() > 0) {
                    connection.setRequestProperty("Content-MD5", md5);
                }
                if (token != null) {
                    connection.setRequestProperty("Authorization", token);
                }
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw new OSSException("PUT " + url + " answered " + code, null);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new OSSException("PUT of " + resource + " failed", e);
        }
    }
}
