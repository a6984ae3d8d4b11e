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

/** B10: a web page under its title (Robolectric's WebView loads nothing: the URL it was given is checked). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WebViewActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void webAdOpensItsPageUnderItsTitleAndBackCloses() throws Exception {
		device.exec("tap Cancel");
		device.exec("page vp_main_page 3");
		assertEquals(WebViewActivity.class, device.top().getClass());
		String page = device.screen();
		assertTrue(page, page.contains("Gift guide"));
		WebView web = (WebView) device.top().findViewById(R.id.mwv_user_ageen);
		assertEquals("http://m.shop.example/guide.html", shadowOf(web).getLastLoadedUrl());
		device.exec("back");
		assertEquals(MainActivity.class, device.top().getClass());
	}
}
