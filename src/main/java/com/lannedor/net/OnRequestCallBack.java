/*
 * Listener for a request's lifecycle: start, string response, or Volley error.
 */
package com.lannedor.net;

import com.android.volley.VolleyError;

public interface OnRequestCallBack {
	public void onStart();
	public void onComplete(String response);
	public void onError(VolleyError error);
}
