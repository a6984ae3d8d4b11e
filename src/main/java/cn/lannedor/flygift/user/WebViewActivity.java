/*
 * Shows either an HTML string or a URL in a WebView, with an action-bar title, a progress bar and
 * an error view whose retry reloads the same source. getData reads the extras after initView has
 * created the WebView; when both HTML and a URL are present, the HTML wins. Back presses step
 * through page history before closing, but the up button does so only when the help flag is set.
 * The page's own title replaces the action-bar title when no title was passed, or after the user
 * has moved on to a further page.
 */
package cn.lannedor.flygift.user;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.widget.EmptyView;

public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_TITLE = "webViewActivity:title";
    public static final String EXTRA_HELP_FLAG = "webViewActivity:help";
    public static final String EXTRA_DATA = "webViewActivity:data";
    public static final String EXTRA_URL = "webViewActivity:url";
    private WebView messageWebView = null;
    /**
     * Title from the extras, restored after each history step and used to decide whether page
     * titles may replace it.
     */
    public String mTitle = null;
    public EmptyView mEmptyView = null;
    /**
     * Set from EXTRA_HELP_FLAG; it is false when the extra is missing.
     */
    private boolean isHelp = false;
    private ProgressBar mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userageen);
        initView();
        getData();
    }

    /**
     * 加载数据
     */
    private void getData(){
        // With no extras, nothing is loaded. An empty or missing HTML string falls through to the
        // URL, and if both are empty the WebView stays blank.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            mTitle = bundle.getString(EXTRA_TITLE);
            isHelp = bundle.getBoolean(EXTRA_HELP_FLAG);
            if(!TextUtils.isEmpty(bundle.getString(EXTRA_DATA)))
                messageWebView.loadDataWithBaseURL(null, bundle.getString(EXTRA_DATA), "text/html", "UTF-8", null);
            else if(!TextUtils.isEmpty(bundle.getString(EXTRA_URL)))
                messageWebView.loadUrl(bundle.getString(EXTRA_URL));
            getSupportActionBar().setTitle(mTitle);
        }
    }

    /**
     * 初始化布局
     */
    private void initView(){
        addToolBarSupport();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_webview);
        messageWebView = (WebView) findViewById(R.id.mwv_user_ageen);
        messageWebView.getSettings().setDefaultTextEncodingName("UTF-8") ;
        // JavaScript, pop-up windows, DOM storage and database storage are enabled for loaded
        // pages; wide viewport with overview mode fits pages to the screen width.
        messageWebView.getSettings().setJavaScriptEnabled(true);
        messageWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        messageWebView.getSettings().setSupportMultipleWindows(true);
        messageWebView.getSettings().setUseWideViewPort(true);
        messageWebView.getSettings().setLoadWithOverviewMode(true);
        messageWebView.getSettings().setDomStorageEnabled(true);
        messageWebView.getSettings().setDatabaseEnabled(true);
        // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the version check;
        // disabling it lets media start without a tap.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            messageWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        messageWebView.setWebViewClient(new MyWebViewClient());
        messageWebView.setWebChromeClient(new MyWebChromeClient());
        // The error view is attached to the WebView. Its retry repeats getData's loading steps,
        // preferring HTML over the URL the same way, but does not reread the help flag.
        mEmptyView = new EmptyView(getActivity(),messageWebView,getText(R.string.load_empty),R.drawable.ic_network_error,new EmptyView.onRetryListener() {
            @Override
            public void onRetry() {
                Bundle bundle = getIntent().getExtras();
                if(bundle != null){
                    mTitle = bundle.getString(EXTRA_TITLE);
                    if(!TextUtils.isEmpty(bundle.getString(EXTRA_DATA)))
                        messageWebView.loadDataWithBaseURL(null, bundle.getString(EXTRA_DATA), "text/html", "UTF-8", null);
                    else if(!TextUtils.isEmpty(bundle.getString(EXTRA_URL)))
                        messageWebView.loadUrl(bundle.getString(EXTRA_URL));
                    getSupportActionBar().setTitle(mTitle);
                }
            }
        });
        // The maximum is 100 to match WebChromeClient progress values, which run from 0 to 100.
        mProgressBar.setVisibility(View.GONE);
        mProgressBar.setMax(100);
    }

    /**
     * After stepping back it restores the passed title; onReceivedTitle may replace it again if
     * more history remains.
     */
    @Override
    public void onBackPressed() {
        if(messageWebView.canGoBack()) {
            messageWebView.goBack();
            getSupportActionBar().setTitle(mTitle);
        }else
            finish();
    }

    /**
     * Without the help flag, up always closes the screen, even when the WebView has history.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            if(isHelp) {
                if (messageWebView.canGoBack()) {
                    messageWebView.goBack();
                    getSupportActionBar().setTitle(mTitle);
                } else
                    finish();
            }else
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * @descripation webviewClient
     */
    class  MyWebViewClient extends WebViewClient{
        /**
         * Each new page load hides the error view and shows the progress bar.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mEmptyView.dimiss();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }

        /**
         * Uses the older error callback to show the error view over the WebView and hide the
         * progress bar.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mEmptyView.showError();
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * @description  webviewChromeClient
     */
    class MyWebChromeClient extends WebChromeClient{
        /**
         * When no title was passed, every page title is shown. When one was passed, the first page
         * keeps it and only later pages in history show their own, unless the error view is up.
         */
        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            if(TextUtils.isEmpty(mTitle) || (messageWebView.canGoBack() && !mEmptyView.isShow()))
            getSupportActionBar().setTitle(s);
        }

        /**
         * Progress of 100 hides the bar. Any lower value shows the bar if it is hidden and sets
         * the value, so progress appears even before onPageStarted runs.
         */
        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            if(mProgressBar != null){
                if(newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }else{
                    if (mProgressBar.getVisibility() == View.GONE)
                        mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
            }
            super.onProgressChanged(webView, newProgress);
        }
    }
}
