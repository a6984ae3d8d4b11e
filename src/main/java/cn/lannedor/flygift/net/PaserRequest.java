/*
 * Base Volley request that turns its parameters into a query string for GET, sends form-encoded
 * headers plus a session id, and parses the response body as JSON into T using the subclass's
 * TypeToken. The session id comes from a "msession" response header and is kept in a static field,
 * so every later request from any instance sends it. Subclasses supply getToken for parsing,
 * start, which runs inside the constructor, and error, which receives each delivered failure after
 * the base class's delivery.
 */
package cn.lannedor.flygift.net;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import cn.lannedor.flygift.app.ErrorHandler;
import cn.lannedor.flygift.tools.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.lannedor.exception.NetReqException;
import com.lannedor.tools.JSONParser;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class PaserRequest<T> extends Request<T>{
    private Map<String,String> mParams = null;
    private Map<String,String> mHeader = null;

    private String mUrl = null;

    private boolean isCleanCache = false;
    private static String mSessionId = null;

    public PaserRequest(int method, String url, Map<String, String> params,boolean isCleanCache) {
        // generateUrl is static because super must receive the URL before any field exists. It is
        // called again so that mUrl holds the same URL for getUrl.
        super(method, generateUrl(method, url, params), null);
        this.mParams = params;
        mUrl = generateUrl(method,url,params);
        this.isCleanCache = isCleanCache;

        // start runs from the constructor, before the subclass's own field initializers run and
        // before the retry policy below is set.
        start();

        // Each attempt times out after 30 seconds, and a failure is not retried because the retry
        // count is zero.
        setRetryPolicy(new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    private static final int MY_SOCKET_TIMEOUT_MS = 1000*30; //超时
    public PaserRequest(int method, String url, Map<String, String> params){
        this(method, url, params, false);
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.mErrorHandler = errorHandler;
    }

    public boolean isCleanCache() {
        return isCleanCache;
    }

    private static String generateUrl(int method,String url, Map<String, String> params) {
        // Only GET with non-null params is changed. For example, "/list" with a = "x y" becomes
        // "/list?a=x%20y", while a URL that already contains "?" gets "&" instead. Values are
        // encoded but keys are not.
        if (method == Request.Method.GET && params != null){
            StringBuilder paramStr = new StringBuilder();
            if (params != null){
                if (url.contains("?")){
                    paramStr.append("&");
                }else{
                    paramStr.append("?");
                }
                for(Map.Entry<String, String> param: params.entrySet()){
                    paramStr.append(param.getKey() + "=" + Uri.encode(param.getValue())).append("&");
                }
                // Drops the trailing "&". For an empty map it drops the lone "?" or "&", leaving
                // the URL unchanged.
                if (paramStr.length() > 0){
                    paramStr.deleteCharAt(paramStr.length() - 1);
                }
                if (!TextUtils.isEmpty(paramStr)){
                    url = url + paramStr;
                }
            }
        }
        Log.v("method:"+method+" url:" +url);
        return url;
    }

    private ErrorHandler mErrorHandler = null;

    public abstract TypeToken<T> getToken();
    protected abstract void start();
    protected abstract void error(VolleyError error);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String jsonString = null;
        try{
            // The charset comes from the response headers. If it is unsupported, the body is
            // decoded with the platform default and paserHead is skipped for this response.
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            paserHead(response.headers);
        }catch(UnsupportedEncodingException e){
            jsonString = new String(response.data);
        }
        Log.v(jsonString);
        Response<T> result = null;
        try {
            // Only parse failures become an error response. A success carries the parsed cache
            // headers for Volley's cache.
            result = Response.success(parser(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (PaserError e) {
            e.printStackTrace();
            result = Response.error(e);
        }
        return result;
    }

    protected T parser(String response) throws PaserError {
        // A subclass without a token fails with status -9123.
        if (getToken() == null){
            throw new PaserError(-9123, "not paser token");
        }
        JSONParser<T> parser = new JSONParser<T>(getToken().getType(), response);
        T result = null;
        try {
            result = parser.doParse();
        } catch (NetReqException e) {
            e.printStackTrace();
            // The parser's error code becomes the PaserError status, which deliverErrorHandler
            // reads.
            throw new PaserError(e.getErrorCode(), e.getMessage());
        }
        return result;
    }

    @Override
    public void deliverError(VolleyError error) {
        // The base delivery runs first, then the subclass's error hook, then the ErrorHandler
        // mapping.
        super.deliverError(error);
        error(error);
        deliverErrorHandler(error);
    }

    private void deliverErrorHandler(VolleyError error){
        if (mErrorHandler != null){
            Message msg = new Message();
            // A PaserError maps to its own status and message, and an HTTP failure maps to its
            // status code and raw body bytes. Anything else gets -9123 with the message.
            if (error instanceof PaserError){
                msg.what = ((PaserError)error).getStatus();
                msg.obj = error.getMessage();
            } else if (error.networkResponse != null) {
                msg.what = error.networkResponse.statusCode;
                msg.obj = error.networkResponse.data;
            }else{
                msg.what = -9123;
                msg.obj = error.getMessage();
            }
        }
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley uses this map for the request body. For GET the same pairs were already put in
        // the URL.
        if (mParams != null){
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String,String> entry : mParams.entrySet()){
                sb.append("\t\t" + entry.getKey() + ":" + entry.getValue() + "\n");
            }
            Log.v(sb.toString());
        }
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String,String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "*/*");
        if (mSessionId != null) headers.put("msession", mSessionId);
        // Custom headers are added last, so a putHeader key such as Content-Type overrides the
        // defaults above.
        if (mHeader != null){
            Set<Map.Entry<String,String>> sets = mHeader.entrySet();
            if (sets != null){
                Iterator<Map.Entry<String,String>> iterator = sets.iterator();
                while (iterator.hasNext()){
                    Map.Entry<String,String> entry = iterator.next();
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return headers;
    }

    public void putHeader(String key,String value){
        if (mHeader == null){
            // A TreeMap is created on first use, so a repeated key keeps its last value and a null
            // key throws.
            mHeader = new TreeMap<String, String>();
        }
        mHeader.put(key,value);
    }
    private void paserHead(Map<String,String> map){
        if (map != null){
            Set<Map.Entry<String, String>> entries = map.entrySet();
            for (Map.Entry<String, String> entry:entries){
                // the session id is masked in the log
                Log.v(entry.getKey()+":"+("msession".equals(entry.getKey()) ? "***" : entry.getValue()));
                // The match is exact and case-sensitive, and the last msession header seen
                // overwrites the static id for all requests.
                if ("msession".equals(entry.getKey())){
                    mSessionId = entry.getValue();
                }
            }
        }
    }

    public static String getSessionID() {
        return mSessionId;
    }

    @Override
    public String getUrl() {
        // Returns the URL with any GET query string, the same one given to the base class.
        return mUrl;
    }
}
