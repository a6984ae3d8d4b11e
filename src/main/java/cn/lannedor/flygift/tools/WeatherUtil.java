/*
 * Fetches the weather for a city with one GET and hands the body to WeatherPaser.
 */
package cn.lannedor.flygift.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Today's weather for a city, as WeatherPaser reads it (showapi_res_body.f1.day_weather). Blocking:
 * call it off the main thread. Any failure gives "".
 */
public class WeatherUtil {

	private static final String WEATHER_URL = "http://shop.api.app.example/index.php?m=Socketv2&a=getWeather&city=";

	public static String request(String city) {
		HttpURLConnection conn = null;
		try {
			// The city is URL-encoded as UTF-8 so Chinese names and spaces survive the query; a
			// null city throws here and ends in the empty result.
			URL url = new URL(WEATHER_URL + URLEncoder.encode(city, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			conn.setRequestMethod("GET");
			// Any status other than 200 returns at once without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return new WeatherPaser(out.toString("UTF-8")).doPaser();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// The disconnect runs on success, on error and on an early return alike.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
