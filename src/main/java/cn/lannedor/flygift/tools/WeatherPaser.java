/*
 * Extracts the daytime weather text at showapi_res_body.f1.day_weather from a JSON string. It
 * returns an empty string when the input is empty or malformed, or when any level is missing.
 */
package cn.lannedor.flygift.tools;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Description:天气数据解析
 */
public class WeatherPaser {
	
	private String mData = null;
	
	public WeatherPaser(String data) {
		mData = data;
	}

	/**
	 * Each level is checked with has before descending, so a missing key falls through to the
	 * empty default instead of throwing.
	 */
	public String doPaser() {
		String weather = "";
		if(!TextUtils.isEmpty(mData)) {
			try {
				JSONObject object = new JSONObject(mData);
				if(object != null && object.has("showapi_res_body")) {
					JSONObject res_body = object.getJSONObject("showapi_res_body");
					if(res_body != null && res_body.has("f1")) {
						JSONObject f1 = res_body.getJSONObject("f1");
						if(f1 != null && f1.has("day_weather")) {
							weather = f1.getString("day_weather");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return weather;
	}
}
