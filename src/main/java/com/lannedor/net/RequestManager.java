/*
 * Tracks Volley requests by string tag so callers can look them up, cancel them or forget them;
 * putting a tag again replaces the earlier request without cancelling it.
 */
package com.lannedor.net;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RequestManager {
	private Map<String, Request> mReqMap = null;
	public RequestManager() {
		mReqMap = new HashMap<String, Request>();
	}

	public void put(String tag, Request req) {
		mReqMap.put(tag, req);
	}

	public Request getRequest(String tag) {
		if (mReqMap.containsKey(tag)) {
			return mReqMap.get(tag);
		}
		return null;
	}

	public void cancel(String tag) {
		if (mReqMap.containsKey(tag)) {
			Request req = getRequest(tag);
			req.cancel();
			mReqMap.remove(tag);
		}
	}

	/**
	 * Drops the entry without cancelling, so the request keeps running.
	 */
	public void remove(String tag) {
		if (mReqMap.containsKey(tag)) {
			mReqMap.remove(tag);
		}

	}

	public void removeAll() {
		mReqMap.clear();
	}

	/**
	 * Cancels every tracked request, then clears the map; removeAll only clears it.
	 */
	public void cancelAll() {
		Set<Map.Entry<String, Request>> sets = mReqMap.entrySet();
		if (null != sets) {
			Iterator<Map.Entry<String, Request>> iterator = sets.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Request> entry = iterator.next();
				entry.getValue().cancel();
			}
		}
		mReqMap.clear();
	}
}
