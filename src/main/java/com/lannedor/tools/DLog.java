package com.lannedor.tools;

import android.util.Log;

/**
 * Debug log. The one-argument forms log under the tag "DLog".
 */
public class DLog {

	private static final String TAG = "DLog";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
