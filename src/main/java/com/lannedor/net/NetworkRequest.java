package com.lannedor.net;

import cn.lannedor.flygift.net.PaserRequest;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The request behind AbstractBaseActivity.addGetRequest/addPostRequest. PaserRequest sends the
 * headers (with the msession kept from earlier answers) and decodes the body; this request hands
 * the body to the callback as it is, without parsing it.
 */
public class NetworkRequest extends PaserRequest<String> {

	private OnRequestCallBack mListener = null;

	/**
	 * A POST whose params go as the form body. params may be null.
	 */
	public NetworkRequest(String url, Map<String, String> params, OnRequestCallBack listener) {
		this(Method.POST, url, params, listener);
	}

	public NetworkRequest(int method, String url, Map<String, String> params, OnRequestCallBack listener) {
		super(method, url, params);
		mListener = listener;
	}

	public OnRequestCallBack getListener() {
		return mListener;
	}

	@Override
	public TypeToken<String> getToken() {
		return new TypeToken<String>() {
		};
	}

	@Override
	protected String parser(String response) {
		return response;
	}

	/**
	 * Called from PaserRequest's constructor, before mListener is set. onStart is called by
	 * AbstractBaseActivity.request instead.
	 */
	@Override
	protected void start() {
	}

	@Override
	protected void deliverResponse(String response) {
		if (mListener != null) {
			mListener.onComplete(response);
		}
	}

	@Override
	protected void error(VolleyError error) {
		if (mListener != null) {
			mListener.onError(error);
		}
	}
}
