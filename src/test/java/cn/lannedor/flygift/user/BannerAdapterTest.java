/*
 * Acts on pages 0 to 3 of the main screen's banner pager in turn and checks which screen each one
 * opens and what it shows. It then checks that the test server got a click report for each ad id
 * from 1 to 4.
 */
package cn.lannedor.flygift.user;

import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B3 and B10: a banner ad opens its article, subject, product or web page (under its title) by link type, and its click is counted. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BannerAdapterTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void eachAdOpensItsTargetAndReportsTheClick() throws Exception {
		// Closes the dialog shown at start so that the main screen gets the commands.
		device.exec("tap Cancel");
		device.exec("page vp_main_page 0");
		assertEquals(NewsDetailActivity.class, device.top().getClass());
		String article = device.screen();
		assertTrue(article, article.contains("Ten birthday gifts that never fail"));
		device.exec("back");

		device.exec("page vp_main_page 1");
		assertEquals(ArticleActivity.class, device.top().getClass());
		String subject = device.screen();
		assertTrue(subject, subject.contains("Gifts for Her") && subject.contains("The perfect anniversary"));
		device.exec("back");

		device.exec("page vp_main_page 2");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Rose Scented Candle"));
		device.exec("back");

		device.exec("page vp_main_page 3");
		assertEquals(WebViewActivity.class, device.top().getClass());
		String web = device.screen();
		assertTrue(web, web.contains("Gift guide"));
		// Robolectric's WebView loads nothing: the URL it was given is checked, and that its page is there
		String url = shadowOf((WebView) device.top().findViewById(R.id.mwv_user_ageen)).getLastLoadedUrl();
		assertEquals("http://m.shop.example/guide.html", url);
		// A real HTTP request to the same URL, so the test server must answer it with 200.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		device.exec("back");
		// Each back returns to the main screen. Only the last one is checked.
		assertEquals(MainActivity.class, device.top().getClass());

		// Each of ids 1 to 4 needs one exactly matching request. Their order and any extra
		// requests are not checked.
		for (int id = 1; id <= 4; id++) {
			assertTrue(device.server.requests.toString(),
					device.server.requests.contains("GET shop.api.example/index.php?m=Socketv2&a=clickAd&id=" + id));
		}
	}
}
