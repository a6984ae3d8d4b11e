/*
 * Starts logged out on Mine and opens the settings screen from its header icon. One test checks
 * the hotline and its dial intent, the about page handed to the web view as HTML, and feedback,
 * which sends nothing while empty. Another changes the server's version answer through
 * MainActivityTest.serverVersion to check an unreadable version and a mandatory update. The last
 * logs in and checks that logging out asks first and sends one logout.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.app.BaseActivity;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** E6: the settings: hotline and calling it, about, feedback, logging out (the update download: DownloadServerTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Mine");
	}

	private long sent(String call) {
		return device.server.requests.stream().filter(r -> r.contains(call)).count();
	}

	@Test
	public void hotlineAboutAndFeedback() throws Exception {
		device.exec("tap iv_head_right_icon");
		String settings = device.screen();
		assertTrue(settings, settings.contains("400-800-1234  #tv_setting_phone"));
		// logged out there is nobody to log out
		assertFalse(settings, settings.contains("Log out"));
		device.exec("tap rl_setting_call");
		// The dial shows in the screen text as the started intent's action and tel: URI.
		assertTrue(device.screen().contains("android.intent.action.DIAL tel:400-800-1234"));

		device.exec("tap rl_setting_about_us");
		assertEquals(WebViewActivity.class, device.top().getClass());
		assertTrue(device.top().getIntent().getStringExtra("webViewActivity:data").contains("<h3>About Fly Gift</h3>"));
		device.exec("back");

		device.exec("tap rl_setting_feelback");
		device.exec("tap tv_actionbar_right");
		assertEquals(FeedbackActivity.class, device.top().getClass());
		// Submitting while the text is empty stays on the feedback screen and records no request.
		assertEquals(0, sent("a=feedback"));
		device.exec("type et_feedback_content The cart is great");
		device.exec("tap tv_actionbar_right");
		assertEquals(SettingActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("[toast] Thanks for your feedback"));
		// The text travels form-encoded, so its spaces appear as +.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=feedback") && r.contains("info=The+cart+is+great")));
	}

	@Test
	public void aVersionItCannotReadIsSkippedAndCancellingAMandatoryUpdateCloses() throws Exception {
		device.exec("tap iv_head_right_icon");
		// "1.0-beta" cannot be read as a version, so checking for updates stays on settings with
		// no update dialog.
		MainActivityTest.serverVersion(device).addProperty("version", "1.0-beta");
		device.exec("tap rl_setting_update");
		assertEquals(SettingActivity.class, device.top().getClass());
		assertFalse(device.screen().contains("New in 1.1.0"));
		MainActivityTest.serverVersion(device).addProperty("version", "1.1.0");
		// mastbe "1" makes the update mandatory: cancelling its dialog closes the app, leaving no
		// activity on top.
		MainActivityTest.serverVersion(device).addProperty("mastbe", "1");
		device.exec("tap rl_setting_update");
		device.exec("tap Cancel");
		assertNull(device.top());
	}

	@Test
	public void logOutAsksFirst() throws Exception {
		for (String line : new String[] {"tap tv_main_mine_login", "tap tv_login_phone", "type et_login_phone 13800000001",
				"tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap iv_head_right_icon", "tap rl_setting_logout"}) {
			device.exec(line);
		}
		assertTrue(device.screen().contains("Log out now?"));
		device.exec("tap Cancel");
		assertTrue(((BaseActivity) device.top()).isLogin());
		// Cancel keeps the session and records no logout request.
		assertEquals(0, sent("a=logout"));
		device.exec("tap rl_setting_logout");
		device.exec("tap OK");
		String mine = device.screen();
		assertTrue(mine, mine.contains("[toast] Logged out") && mine.contains("(Log in)  #tv_main_mine_login"));
		assertEquals(MainActivity.class, device.top().getClass());
		assertFalse(((BaseActivity) device.top()).isLogin());
		// One logout request, to the User module, after the confirmation.
		assertEquals(1, sent("m=User&a=logout"));
	}
}
