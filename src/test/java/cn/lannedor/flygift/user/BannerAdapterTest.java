package cn.lannedor.flygift.user;

import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B3: a banner ad opens its article, subject, product or web page by link type, and its click is counted. */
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
		WebView web = (WebView) device.top().findViewById(R.id.mwv_user_ageen);
		assertEquals("http://m.shop.example/guide.html", shadowOf(web).getLastLoadedUrl());
		device.exec("back");

		for (int id = 1; id <= 4; id++) {
			assertTrue(device.server.requests.toString(),
					device.server.requests.contains("GET shop.api.example/index.php?m=Socketv2&a=clickAd&id=" + id));
		}
	}
}
