/*
 * Drives the app through Device with pushed JSON messages, each typed by messageType. It checks
 * the notification a message raises and the screen its tap opens. Each test starts the app fresh
 * and dismisses the first dialog with a Cancel tap; the timeline test also logs in and opens the
 * Messages timeline before pushing.
 */
package cn.lannedor.flygift.user.mipush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.user.MainActivity;
import cn.lannedor.flygift.user.NewsDetailActivity;
import cn.lannedor.flygift.user.ProductDetailActivity;
import cn.lannedor.flygift.user.SendGiftActivity;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A4: a pushed message shows a notification per type, and tapping it opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MiPushReceiverTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	/** Pushes a message, checks its notification, taps it and answers the screen it opened. */
	private String pushAndTap(String title, String text, int type, String content) throws Exception {
		// The JSON is built by concatenation with no escaping, so title and text must hold no
		// quote or backslash; a null content leaves the content field out, as types 3 and 5 below
		// do.
		device.exec("push {\"title\":\"" + title + "\",\"description\":\"" + text + "\",\"messageType\":" + type
				+ (content == null ? "" : ",\"content\":" + content) + "}");
		String shown = device.screen();
		assertTrue(shown, shown.contains("[notification] " + title + " " + text));
		// When no view carries the description, Device.tap falls back to the active notification
		// whose text holds it and sends that notification's content intent.
		device.exec("tap " + text);
		return device.screen();
	}

	@Test
	public void eachTypeOpensItsScreen() throws Exception {
		String article = pushAndTap("New article", "Read it now", 1, "{\"id\":\"101\"}");
		assertEquals(NewsDetailActivity.class, device.top().getClass());
		assertTrue(article, article.contains("Ten birthday gifts that never fail"));
		device.exec("back");

		String product = pushAndTap("Price drop", "A candle on sale", 2, "{\"uuid\":\"p1001\"}");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		assertTrue(product, product.contains("Rose Scented Candle"));
		device.exec("back");

		pushAndTap("Order shipped", "Your gift is on its way", 4, "{\"status\":\"2\"}");
		assertEquals(SendGiftActivity.class, device.top().getClass());
		// Type 4's content status arrives as the string extra "2", not as an int.
		assertEquals("2", device.top().getIntent().getStringExtra("SENDGIFT:POSITION"));
		device.exec("back");

		pushAndTap("Fly Gift", "Welcome to the new version", 3, null);
		assertEquals(MainActivity.class, device.top().getClass());
		// a new main page checks for updates again
		device.exec("tap Cancel");
		pushAndTap("Timeline", "A friend posted", 5, null);
		assertEquals(MainActivity.class, device.top().getClass());
		// Type 5 opens the main screen at page 2, read from the intent extra with -1 when the
		// extra is missing.
		assertEquals(2, device.top().getIntent().getIntExtra("mainactivity:pageselected", -1));
	}

	@Test
	public void theTimelineUpdateTypeReloadsTheOpenTimelineWithoutANotification() throws Exception {
		for (String line : new String[] {"tap Mine", "tap tv_main_mine_login", "tap tv_login_phone", "type et_login_phone 13800000001",
				"tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap Messages", "tap Timeline"}) {
			device.exec(line);
		}
		// Only the rise matters: the count before the push is the baseline, and the waitIdle
		// inside exec lets the reload reach the server before the second count.
		long loads = contactLoads();
		device.exec("push {\"title\":\"Update\",\"description\":\"timeline\",\"messageType\":6}");
		String screen = device.screen();
		assertFalse(screen, screen.contains("[notification]"));
		assertTrue(contactLoads() > loads);
	}

	private long contactLoads() {
		synchronized (device.server.requests) {
			return device.server.requests.stream().filter(r -> r.contains("m=times&a=contacts")).count();
		}
	}
}
