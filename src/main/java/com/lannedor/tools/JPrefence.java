/*
 * Stores and reads string values in a private SharedPreferences file, with getters that parse the
 * stored text into Integer, Boolean, Long or Float. Each getInstance call builds a new object that
 * reassigns the static preferences and editor, so all instances share whatever context was passed
 * last; a null context leaves the previous ones in place.
 */
package com.lannedor.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class JPrefence {

	private static String PREFS_NAME = "jprefence";
	private static SharedPreferences mSharedPref = null;
	private static SharedPreferences.Editor mEditor = null;
	private static JPrefence mSharePrefence = null;
	
	private JPrefence(Context context) {
		if (context != null) {
			mSharedPref = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			mEditor = mSharedPref.edit();
		}
	}
	
	public static JPrefence getInstance(Context context){
		mSharePrefence = new JPrefence(context);
		return mSharePrefence;
	}
	
	public String getProperty(String key) {
		// A missing key gives the empty string; null is returned only when no context has ever
		// been set.
		return mSharedPref != null ? mSharedPref.getString(key, "") : null;
	}

	public void setProperty(String key, String values) {
		if (mEditor != null) {
			mEditor.putString(key, values);
			// commit writes synchronously, once for each key.
			mEditor.commit();
		}
	}

	public Integer getPropertyInt(String key) {
		String tmp = getProperty(key);
		int i = 0;
		try {
			// A missing key (empty string), null, or non-numeric text throws NumberFormatException
			// and yields 0; the Long and Float getters follow the same rule.
			i = Integer.valueOf(tmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public Boolean getPropertyBool(String key) {
		String tmp = getProperty(key);
		// True only for text equal to "true", ignoring case; a missing key gives false.
		return Boolean.valueOf(tmp);
	}
	
	public Long getPropertyLong(String key) {
		String tmp = getProperty(key);
		long i = 0;
		try {
			i = Long.valueOf(tmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return i;
	}
	
	public Float getPropertyFloat(String key) {
		String tmp = getProperty(key);
		float i = 0;
		try {
			i = Float.valueOf(tmp);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return i;
	}
}
