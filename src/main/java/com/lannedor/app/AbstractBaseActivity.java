/*
 * Abstract base activity that gives its subclasses shared plumbing. In onCreate each instance
 * registers one receiver for a package-prefixed finish-all action and, unless its class name
 * contains MainActivity, for a finish-others action as well. finishApplication and
 * finishOtherPager broadcast those actions, and the registered activities that match close
 * themselves. Each instance is pushed onto the application's ActivityManager and popped off it
 * again in onDestroy. Network calls go through one static Volley queue: addGetRequest and
 * addPostRequest build a NetworkRequest and hand it to request, which decides whether to drop the
 * cached response, fires onStart and enqueues it.
 */
package com.lannedor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.lannedor.net.NetworkRequest;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.widget.LoadDialog;
import com.lannedor.widget.LoadingView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public abstract class AbstractBaseActivity extends AppCompatActivity {

	public static final boolean isDebug = true;

	protected final static String ACTION_FINISH_APPLICATION = "_FINISH_APPLICATION";
	protected final static String ACTION_FINISH_OTHER = "_FINISH_OTHER";


	private static RequestQueue mQueue = null;
	/**
	 * URLs whose GET responses always bypass the cache; addGetRequest fills it when isCleanCache
	 * is true, and it lasts as long as this activity instance.
	 */
	private ArrayList<String> noCacheUrls = new ArrayList<String>();

	protected boolean isCleanRequest = true;
	
	protected LoadingView mLoadingView = null;
	public LoadDialog  mLoadDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The filters must exist before registration. The same receiver object is registered under
		// both filters, and the single unregisterReceiver call in onDestroy removes both
		// registrations.
		initIntentFilter();
		registerReceiver(receiver, mFinishAll);
		// mQueue is static: the first activity makes the app's one queue, and the others share it.
		if (mQueue == null)
			mQueue = Volley.newRequestQueue(getApplicationContext());
		// Screens whose class name contains MainActivity survive finishOtherPager but still finish
		// on finishApplication.
		if (!getClass().getName().contains("MainActivity")) {
			registerReceiver(receiver, mFinishExceptMain);
		}
		mLoadDialog = new LoadDialog(getActivity());
		getActivityManager().pushActivity(this);

	}


	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any loading dialog and hides the soft keyboard of the focused view when the
		// screen leaves the foreground.
		if(mLoadDialog!=null){
			mLoadDialog.dismiss();
		}
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void finish() {
		super.finish();
	}


	private IntentFilter mFinishAll = null;
	private IntentFilter mFinishExceptMain = null;

	/**
	 * The package name is prefixed to each action, so package a.b listens for
	 * a.b_FINISH_APPLICATION.
	 */
	private void initIntentFilter() {
		if (mFinishAll == null)
			mFinishAll = new IntentFilter(getApplication().getPackageName() + ACTION_FINISH_APPLICATION);
		if (mFinishExceptMain == null)
			mFinishExceptMain = new IntentFilter(getApplication().getPackageName() + ACTION_FINISH_OTHER);
	}

	/**
	 * Casts the application to CLApplication, so the app must run with that application class or
	 * this throws ClassCastException.
	 */
	public ActivityManager getActivityManager() {
		return ((CLApplication) getApplication()).getActivityManager();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		getActivityManager().popActivity(this);
	}
	/**
	 * Either finish action makes the activity finish itself; the content of the intent is never
	 * read.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	/**
	 * sendBroadcast returns before the receivers run, so the activities finish after this method
	 * has already cleared the image memory cache and stopped ImageLoader.
	 */
	protected void finishApplication() {
		Intent intent = new Intent(getApplication().getPackageName() + ACTION_FINISH_APPLICATION);
		AbstractBaseActivity.this.sendBroadcast(intent);
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().stop();

	}

	/**
	 * Unlike finishApplication, this leaves ImageLoader running and only clears its memory cache.
	 */
	protected void finishOtherPager() {
		Intent intent = new Intent(getApplication().getPackageName() + ACTION_FINISH_OTHER);
		AbstractBaseActivity.this.sendBroadcast(intent);
		ImageLoader.getInstance().clearMemoryCache();
	}
	protected void finishAfterPager(Class<Activity> cls){
		getActivityManager().finishOtherAfterOne(cls);
	}
	protected AbstractBaseActivity getActivity() {
		return AbstractBaseActivity.this;
	}

	public void toActivity(Class<?> cls, Bundle b) {
		Intent intent = new Intent(getActivity(), cls);
		if (b != null) {
			intent.putExtras(b);
		}
		getActivity().startActivity(intent);
	}

	public void toActivityForResult(Class<?> cls, Bundle b, int requestCode) {
		Intent intent = new Intent(getActivity(), cls);
		if (b != null) {
			intent.putExtras(b);
		}
		getActivity().startActivityForResult(intent, requestCode);
	}

	public void addPostRequest(String url, Map<String, String> params, OnRequestCallBack listener) {
		addPostRequest(url, params, listener,false);
	}
	/**
	 * For POST, isCleanCache applies to this call only; the URL is not added to noCacheUrls.
	 */
	public void addPostRequest(String url, Map<String, String> params, OnRequestCallBack listener,boolean isCleanCache) {
		NetworkRequest curRequest = new NetworkRequest(url, params, listener);
		request(url, curRequest ,isCleanCache);
	}

	public void addGetRequest(String url, Map<String, String> params, OnRequestCallBack listener) {
		addGetRequest(url, params, listener, false);
	}

	/**
	 * With isCleanCache true the URL is remembered, so later GETs to it also bypass the cache even
	 * when they pass false.
	 */
	public void addGetRequest(String url, Map<String, String> params, OnRequestCallBack listener, boolean isCleanCache) {
		if (isCleanCache) {
			if (!noCacheUrls.contains(url)) {
				noCacheUrls.add(url);
			}
		}
		String newUrl = url;
		StringBuffer sb;
		if (!TextUtils.isEmpty(url) && params != null) {
			sb = new StringBuffer(url);
			if (!url.contains("?")) {
				sb.append("?");
			}else{
				sb.append("&");
			}
			Set<Entry<String, String>> set = params.entrySet();
			for (Entry<String, String> entry : set) {
				String key = entry.getKey();
				String value = entry.getValue();
				sb.append(key).append("=").append(Uri.encode(value)).append("&");
			}
			// Drops the trailing '&', or the lone '?' or '&' when the map is empty. For example,
			// url "a" with {k=v} becomes "a?k=v", and url "a" with an empty map stays "a". Keys
			// are appended as given, values URL-encoded.
			newUrl = sb.substring(0, sb.length() - 1);
		}
		NetworkRequest curRequest = new NetworkRequest(Method.GET, newUrl, null, listener);
		// The base url, not newUrl, is passed, so the noCacheUrls check matches the key stored
		// above.
		request(url, curRequest, isCleanCache);
	}

	public void request(Request<?> request) {
		mQueue.add(request);
	}

	/**
	 * The cached entry is removed when the caller asks, when the URL is in noCacheUrls, or
	 * whenever a network is active. With Wi-Fi up and isCleanCache false the entry is still
	 * dropped, so only an offline request can be served from the cache.
	 */
	public void request(String url, NetworkRequest curRequest, boolean isCleanCache) {
		if (isCleanCache || noCacheUrls.contains(url) || isNetworkOk()) {
			Cache cache = mQueue.getCache();
			if (null != cache) {
				String cacheKey = curRequest.getCacheKey();
				cache.remove(cacheKey);
			}
		}
		if (null != curRequest) {
			OnRequestCallBack listener = curRequest.getListener();
			if (null != listener) {
				// onStart runs on the calling thread before the request is queued, so it fires
				// even if the request later fails.
				listener.onStart();
			}
		}
		mQueue.add(curRequest);
	}

	public Integer getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info == null ? null : info.getType();
	}

	public boolean isNetworkOk() {
		return getNetworkType() != null;
	}

}
