/*
 * Checks how addGetRequest turns a URL and a parameter map into the GET line the backend records,
 * that screens share one static Volley queue, and how the no-cache flag acts on that queue's
 * cache. Requests go out from the launcher activity of a freshly started Device, and each batch is
 * followed by waitIdle before the request list or the answer is read.
 */
package com.lannedor.app;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.lannedor.net.NetworkRequest;
import com.lannedor.net.OnRequestCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How a GET request's URL is built, and when the cached answer is dropped. */
@RunWith(RobolectricTestRunner.class)
public class AbstractBaseActivityTest {

	private static final String URL = "http://shop.api.example/index.php?m=Socketv2&a=getAdList";
	private Device device;
	private AbstractBaseActivity activity;
	private String answer;

	/**
	 * Only onComplete does anything: it keeps the last body in answer, which the weather check
	 * parses.
	 */
	private final OnRequestCallBack ignore = new OnRequestCallBack() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(String result) {
			answer = result;
		}

		@Override
		public void onError(VolleyError error) {
		}
	};

	@Before
	public void start() throws Exception {
		device = new Device().start();
		activity = (AbstractBaseActivity) device.top();
	}

	private void sent(String expected) {
		assertTrue(device.server.requests.toString(), device.server.requests.contains("GET " + expected));
	}

	@Test
	public void parametersAreAppendedEncodedAfterTheRightSeparator() throws Exception {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("id", "7");
		params.put("status", "5|4");
		activity.addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=clickAd", params, ignore);
		Map<String, String> only = new LinkedHashMap<>();
		only.put("m", "Socketv2");
		only.put("a", "clickSpec");
		activity.addGetRequest("http://shop.api.example/index.php", only, ignore);
		activity.addGetRequest(URL, Collections.emptyMap(), ignore);
		device.waitIdle();
		// With a query already in the URL the map follows an '&', in the LinkedHashMap's order
		// (id, then status); a bare path gets a '?' first, as the clickSpec line shows, and an
		// empty map leaves the URL unchanged.
		sent("shop.api.example/index.php?m=Socketv2&a=clickAd&id=7&status=5|4");
		sent("shop.api.example/index.php?m=Socketv2&a=clickSpec");
		sent("shop.api.example" + URL.substring(URL.indexOf("/index.php")));

		// a value with a space, '&' and '=' reaches the server whole
		activity.addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=getWeather",
				Collections.singletonMap("city", "Beijing &city=Qingdao"), ignore);
		device.waitIdle();
		// The server echoes the city it read, so seeing the whole value in msg shows that the
		// space, '&' and '=' did not split off a second city parameter.
		assertEquals("No weather for Beijing &city=Qingdao", new org.json.JSONObject(answer).getString("msg"));
	}

	@Test
	public void everyScreenSendsThroughTheAppsOneQueue() throws Exception {
		// mQueue is private and static, so it is read by reflection both before and after a second
		// screen opens.
		RequestQueue queue = ReflectionHelpers.getStaticField(AbstractBaseActivity.class, "mQueue");
		device.exec("tap Cancel");
		device.exec("tap tv_subject_more");
		assertSame(queue, ReflectionHelpers.getStaticField(AbstractBaseActivity.class, "mQueue"));
	}

	@Test
	public void theCachedAnswerIsKeptOnlyOfflineAndNeverAgainOnceAUrlIsMarkedNoCache() throws Exception {
		Cache cache = ReflectionHelpers.<RequestQueue>getStaticField(AbstractBaseActivity.class, "mQueue").getCache();
		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The key comes from a request with the same method and URL, so it matches the entry that
		// addGetRequest leaves in the cache.
		String key = new NetworkRequest(Request.Method.GET, URL, null, ignore).getCacheKey();
		activity.addGetRequest(URL, null, ignore);
		device.waitIdle();
		assertNotNull(cache.get(key));

		// offline: no network, and no server to reach
		shadowOf(network).setActiveNetworkInfo(null);
		device.server.setDown(true);
		activity.addGetRequest(URL, null, ignore);
		// This is checked straight after queueing, with the network gone and the server down,
		// before waitIdle runs the request.
		assertNotNull("offline, the cached answer stays", cache.get(key));
		device.waitIdle();
		// A fourth argument of true asks for no cache; the URL stays marked from then on, so even
		// the plain call at the end leaves no entry.
		activity.addGetRequest(URL, null, ignore, true);
		assertNull("a no-cache request drops it", cache.get(key));
		device.waitIdle();
		activity.addGetRequest(URL, null, ignore);
		assertNull("the URL stays marked no-cache", cache.get(key));
	}
}
