/*
 * Logs in and opens the profile from Mine. The first test edits the nickname, sets the height from
 * a choice list, cancels linking WeChat, unlinks QQ after a confirm, and cancels linking QQ again.
 * The second test resets the server so the unlink is refused and QQ stays linked. user reads the
 * current user from the activity on top, so every check sees what the app itself stores.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.UserInfo;
import com.lannedor.tools.JPrefence;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** E5: the profile: nickname, body measures, linked WeChat and QQ accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MineActivityTest {

	/**
	 * The login lines, run by start after Mine is opened.
	 */
	private static final String[] LOGIN = {"tap tv_main_mine_login", "tap tv_login_phone",
			"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register"};

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Mine");
		for (String line : LOGIN) {
			device.exec(line);
		}
		device.exec("tap rl_main_mine_userinfo");
	}

	private UserInfo user() {
		// Casts the top activity, so this needs a BaseActivity on top.
		return ((BaseActivity) device.top()).getCurrentUser();
	}

	@Test
	public void nicknameBodyAndLinkedAccounts() throws Exception {
		assertEquals(MineActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Lily  #tv_mine_nickname"));
		device.exec("tap rl_mine_nickname");
		// The typed text replaces the nickname, and saving returns to MineActivity showing it.
		device.exec("type et_edit_mark Lily Chen");
		device.exec("tap tv_actionbar_right");
		assertEquals(MineActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Lily Chen  #tv_mine_nickname"));

		device.exec("tap rl_mine_body");
		assertTrue(device.screen().contains("165 cm  #tv_body_hight"));
		device.exec("tap rl_body_hight");
		assertEquals(ChoiceActivity.class, device.top().getClass());
		// Tapping 130 in the list returns to BodyActivity and stores "130" as the user's height.
		device.exec("tap 130");
		assertEquals(BodyActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("130 cm  #tv_body_hight"));
		assertEquals("130", user().height);
		device.exec("back");

		device.exec("tap rl_mine_band");
		// The user starts with QQ linked, shown as "1"; the confirmed unlink below makes it "0".
		assertEquals("1", user().hasqq);
		// linking WeChat: WeChat answers the user's cancel through the app's WXEntryActivity
		device.exec("tap iv_weixin_switch");
		String weixin = device.screen();
		assertTrue(weixin, weixin.contains("[toast] " + device.top().getString(R.string.errcode_cancel)));
		assertEquals(BandActivity.class, device.top().getClass());
		device.exec("tap iv_qq_switch");
		assertTrue(device.screen().contains("Unlink your QQ account?"));
		device.exec("tap OK");
		assertEquals("0", user().hasqq);
		// The unlink request must carry type=2.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=unbindOauth") && r.contains("type=2")));
		// linking QQ again: QQ's login answers the user's cancel, nothing is sent
		BandActivity band = (BandActivity) device.top();
		boolean[] cancelled = {false};
		// Reuses LoginActivityTest.noting so the cancel of QQ's login can be seen.
		band.loginListener = LoginActivityTest.noting(band.loginListener, cancelled);
		device.exec("tap iv_qq_switch");
		assertTrue("QQ's login answered", cancelled[0]);
		assertFalse(device.server.requests.stream().anyMatch(r -> r.contains("a=bindOauth")));
		assertEquals("0", user().hasqq);
	}

	@Test
	public void anUnlinkTheServerRefusesKeepsTheAccountLinked() throws Exception {
		device.exec("tap rl_mine_band");
		// the server restarted and forgot the session: it answers "Please log in first"
		device.server.reset();
		device.exec("tap iv_qq_switch");
		device.exec("tap OK");
		assertTrue(device.screen().contains("[toast] Please log in first"));
		// Refused, the unlink leaves hasqq at "1".
		assertEquals("1", user().hasqq);
		// a WeChat token still valid needs no refresh
		JPrefence.getInstance(device.top()).setProperty("wx_expires", "" + (System.currentTimeMillis() + 7200000L));
		// The same expiry check as on the login page, called here on the linked accounts page: two
		// hours ahead means no refresh.
		assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(device.top(), "isNeedRefersh"));
	}
}
