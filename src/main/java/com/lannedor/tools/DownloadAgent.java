/*
 * Streams an HTTP GET response body into a caller-supplied output stream, optionally asking for a
 * byte range so a partial download can resume. The constructor sets up one HttpClient with connect
 * and read timeouts, and each download call reuses it. A call sends the request, rejects any
 * non-2xx status, notifies the observer of the connection, then copies 1 KB chunks while
 * throttling progress callbacks. abortDownload sets a flag that the copy loop checks between
 * reads, after which download throws CancellationException instead of returning the byte count.
 */
package com.lannedor.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class DownloadAgent {
    /**
     * Timeouts are in milliseconds; the connect and receive values are applied to the client in
     * the constructor.
     */
    private static final int DEFAULT_CONN_TIME_OUT          = 15000;
    private static final int DEFAULT_SEND_TIME_OUT          = 20000;
    private static final int DEFAULT_RECV_TIME_OUT          = 30000; // 30s
    
    /**
     * Progress is published when either this many bytes or this many milliseconds have passed
     * since the last publish, whichever comes first.
     */
    private static final long DOWNLOAD_BYTES_TO_PUBLISH     = 16384; // 16KB
    private static final long DOWNLOAD_PUBLISH_INTERVAL     = 1500;  // 1500ms
    
    private HttpClient      mHttpClient     = null;
    /**
     * Set by abortDownload; the copy loop tests it before each read, and download checks it again
     * after cleanup.
     */
    private boolean         mAborted        = false;
    
    /*
    * 描述：下载进度观察者。
    */
    public interface IDownloadObserver {
        /*
        * 描述：连接成功。
        */
        public void onConnect();
        /*
        * 描述：当前下载进度。
        * 参数 downloadedBytes [IN]：当前已下载的字节数。
        * 参数 totalBytes [IN]：当前下载的总字节数。
        */
        public void onProgress(long  downloadedBytes, long totalBytes);
    }
    
    public DownloadAgent() {
        mHttpClient = new DefaultHttpClient();
        // The connection timeout bounds establishing the connection; the SO timeout bounds each
        // wait for data, so a stalled read fails with an IOException after 30 s.
        HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), DEFAULT_CONN_TIME_OUT);
        HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), DEFAULT_RECV_TIME_OUT);
    }
    
    /*
    * 描述：下载指定的url并输出到outStream。注意调用者负责outStream的关闭。可指定下载的其实位置，以及下载的字节数。 
    *     支持断点下载，即可以指定下载的起始位置。
    * 参数 url [IN]：URL地址。
    * 参数 bytesOffset [IN]：已下载的字节数，下载从字节数后面开始下载。如果转为0，则从头开始下载整个文件。
    * 参数 bytesToDownload [IN]：下载的字节数，如果为0，则下载到文件结尾。
    * 参数 outStream [IN]：指定输出的Stream。
    * 参数 downloadObserver [IN]：下载进度观察者，如果为null，则不反馈下载进度。定时的方式通知当前进度，
    *                             每下载若干时间或者若干字节通知一次，读取结束时如有未通知的进度会再通知一次。
    * 返回：如果成功，返回实际下载的字节数。
    * 异常：IOException，如果网络出错。
    *       CancellationException，如果调用了abort。
    */
    public long download(String url, long bytesOffset, long bytesToDownload, OutputStream outStream, 
                         IDownloadObserver downloadObserver)
    throws IOException, CancellationException {
        long downloadedBytes = 0;
        HttpGet request = new HttpGet(url);
        
        // A Range header is sent only when resuming or limiting, and its end is inclusive: offset
        // 100 with 50 bytes gives bytes=100-149, offset 100 with 0 gives bytes=100- (to the end),
        // and offset 0 with 50 gives bytes=0-49.
        if (bytesOffset > 0 || bytesToDownload > 0) {
            // 支持断点下载
            String rangeValue = "bytes=" + bytesOffset + "-" + (bytesToDownload > 0 ? (bytesOffset + bytesToDownload - 1) : "");
            request.setHeader("Range", rangeValue);
        }
        
        try {
            HttpResponse response = mHttpClient.execute(request);
            final int statusCode = response.getStatusLine().getStatusCode();
            // 206 Partial Content, the reply to a satisfied Range request, is inside this range
            // and passes; any status outside 200–299 fails before onConnect.
            if (statusCode < 200 || statusCode >= 300) {
                throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
            }
            
            // 已经连接到服务器，现在开始下载。
            if (downloadObserver != null) downloadObserver.onConnect();
            
            InputStream is = response.getEntity().getContent();
            // totalBytes is the length the server gives for this response body; for a Range
            // request that is the size of the returned range. -1 when it gives none (chunked).
            long totalBytes = response.getEntity().getContentLength();
            // A response without content returns 0 without calling onProgress; the outer finally
            // still aborts the request.
            if (is == null) {
                return 0;
            }
            // All reads go through this wrapper, which the inner finally closes even when a read
            // or write throws.
            InputStream assistStream = new AssistInputStream(is, false);
            try {
                // 将资源读取到outStream中。
                int numread = 0;
                byte buf[] = new byte[1024];
                long lastPublishBytes = 0;
                long lastPublishTime = System.currentTimeMillis();
                while (!mAborted) {
                    numread = assistStream.read(buf);
                    // read returns -1 at end of stream; 0 is treated the same way and also ends
                    // the loop.
                    if (numread <= 0) {
                        // 读取结束时，如果最后的进度尚未通知，则再通知一次。
                        if (downloadObserver != null && downloadedBytes != lastPublishBytes) downloadObserver.onProgress(downloadedBytes, totalBytes);
                        break;
                    }
                    outStream.write(buf, 0, numread);
                    downloadedBytes += numread;
                    if (downloadObserver != null) {
                        long curTime = System.currentTimeMillis();
                        // Example: with 1024-byte reads, the 16th read brings the count to 16384
                        // and publishes, unless 1500 ms passed earlier; both counters reset at
                        // each publish.
                        if (downloadedBytes - lastPublishBytes >= DOWNLOAD_BYTES_TO_PUBLISH
                                || curTime - lastPublishTime >= DOWNLOAD_PUBLISH_INTERVAL) {
                            lastPublishBytes = downloadedBytes;
                            lastPublishTime = curTime;
                            downloadObserver.onProgress(downloadedBytes, totalBytes);
                        }
                    }
                }
            } finally {
                assistStream.close();
            }
        } finally {
            // The request is aborted on every path, including a normal finish, which releases its
            // connection so the shared client can serve the next download.
            request.abort();
        }
        
        // Checked after cleanup so an aborted transfer frees its connection first; bytes already
        // written to outStream stay there.
        if (mAborted) {
            throw new CancellationException();
        }
        return downloadedBytes;
    }
    
    /**
     * Only sets the flag: a read that is already blocked runs until it returns or times out, and
     * the stop happens at the next loop test.
     */
    public void abortDownload() {
        mAborted = true;
    }
}
