/*
 * Opens the login page from Mine before each test and covers: phone login with a chosen dial code,
 * a short phone and a wrong code, cancelled WeChat and QQ logins, the WeChat token expiry check,
 * and the agreement page. sent searches the server's request log. noting wraps the activity's QQ
 * listener so a test can see the cancel, and MineActivityTest reuses it for linking.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.lannedor.flygift.app.BaseActivity;
import com.lannedor.tools.JPrefence;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** E2, E3, E4: logging in with a phone and an SMS code, with WeChat or QQ, and reading the agreement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LoginActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Mine");
		device.exec("tap tv_main_mine_login");
	}

	private boolean sent(String call) {
		// True as soon as any logged request contains the text anywhere in it.
		return device.server.requests.stream().anyMatch(r -> r.contains(call));
	}

	@Test
	public void phoneAndSmsCodeLogInWithTheChosenDialCode() throws Exception {
		assertEquals(LoginActivity.class, device.top().getClass());
		device.exec("tap tv_login_phone");
		device.exec("tap rl_login_contry");
		device.exec("back");
		// opened again, it shows the stored codes, then takes the server's: a search lists those in order too
		device.exec("tap rl_login_contry");
		assertEquals(CountryCodeActivity.class, device.top().getClass());
		device.exec("tap search_button");
		// Typing a character into the search field filters the list, and the assertion checks the
		// order of three matches.
		device.exec("type search_src_text 国");
		String ordered = device.screen();
		assertTrue(ordered, ordered.indexOf("德国") < ordered.indexOf("英国") && ordered.indexOf("英国") < ordered.indexOf("中国"));
		device.exec("type search_src_text 美");
		String found = device.screen();
		// Typing again replaces the first query, so a match for the first search alone must drop
		// out.
		assertTrue(found, found.contains("美国") && !found.contains("中国"));
		device.exec("tap 美国");
		String chosen = device.screen();
		// Picking a country puts both its name and its "+1" code on the login page.
		assertTrue(chosen, chosen.contains("美国  #tv_login_country") && chosen.contains("+1  #tv_login_contry_code"));
		device.exec("type et_login_phone 2025550123");
		device.exec("tap btn_login_code");
		assertTrue(device.server.requests.toString(), device.server.requests.stream()
				.anyMatch(r -> r.contains("a=loginCode") && r.contains("telcode=1") && r.contains("mobile=2025550123")));
		device.exec("type et_login_code {sms}");
		device.exec("tap btn_register");
		assertEquals(MainActivity.class, device.top().getClass());
		String mine = device.screen();
		// a phone the server does not know makes a new user, whose profile Mine shows
		assertTrue(mine, mine.contains(((BaseActivity) device.top()).getCurrentUser().nickname + "  #tv_main_mine_nickname"));
		assertFalse(mine, mine.contains("(Log in)"));
	}

	@Test
	public void anInvalidPhoneOrAWrongCodeLogsNobodyIn() throws Exception {
		device.exec("tap tv_login_phone");
		// Two digits are not a valid phone, so no loginCode request may be sent.
		device.exec("type et_login_phone 12");
		device.exec("tap btn_login_code");
		assertFalse(sent("a=loginCode"));
		device.exec("type et_login_phone 13800000001");
		device.exec("tap btn_login_code");
		assertTrue(sent("a=loginCode"));
		device.exec("type et_login_code wrong");
		device.exec("tap btn_register");
		String screen = device.screen();
		assertEquals(LoginActivity.class, device.top().getClass());
		// the server's refusal is toasted, not a network error, and nobody is logged in
		assertTrue(screen, screen.contains("[toast] ") && !screen.contains(device.top().getString(R.string.network_error)));
		assertFalse(((BaseActivity) device.top()).isLogin());
	}

	/** Hands each QQ answer on to the app's own listener, noting a cancel in cancelled[0] (the app's does nothing with it). */
	static IUiListener noting(IUiListener app, boolean[] cancelled) {
		// cancelled is a one-element array so the anonymous class can set it; a plain local
		// boolean could not be assigned from inside it.
		return new IUiListener() {
			public void onComplete(Object response) {
				app.onComplete(response);
			}

			public void onError(UiError error) {
				app.onError(error);
			}

			public void onCancel() {
				// The flag is set before the app's onCancel runs, so it is recorded whatever that
				// call does.
				cancelled[0] = true;
				app.onCancel();
			}
		};
	}

	@Test
	public void weChatAndQqAnswerWithTheUsersCancel() throws Exception {
		device.exec("tap btn_login_weixin");
		// WeChat answers through the app's WXEntryActivity, which toasts the cancel and closes
		String weixin = device.screen();
		assertTrue(weixin, weixin.contains("[toast] " + device.top().getString(R.string.errcode_cancel)));
		assertEquals(LoginActivity.class, device.top().getClass());
		LoginActivity login = (LoginActivity) device.top();
		boolean[] cancelled = {false};
		// The activity's field is replaced before the tap, so the QQ answer passes through the
		// wrapper.
		login.loginListener = noting(login.loginListener, cancelled);
		device.exec("tap btn_login_qq");
		// Only onCancel sets the flag, so a complete or error answer leaves it false and fails
		// here.
		assertTrue("QQ's login answered", cancelled[0]);
		assertEquals(LoginActivity.class, device.top().getClass());
		assertFalse(sent("a=loginOauth"));
		assertFalse(login.isLogin());
	}

	@Test
	public void aWeChatTokenStillValidNeedsNoRefresh() throws Exception {
		// Worked example: the expiry is stored as milliseconds in a string. 7200000 ms puts it two
		// hours ahead, so no refresh is needed, and 1000 ms in the past means a refresh is needed.
		// The private isNeedRefersh is reached by reflection.
		JPrefence.getInstance(device.top()).setProperty("wx_expires", "" + (System.currentTimeMillis() + 7200000L));
		assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(device.top(), "isNeedRefersh"));
		JPrefence.getInstance(device.top()).setProperty("wx_expires", "" + (System.currentTimeMillis() - 1000L));
		assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(device.top(), "isNeedRefersh"));
	}

	@Test
	public void theAgreementShowsTheServersText() throws Exception {
		device.exec("tap tv_login_remark");
		assertEquals(WebViewActivity.class, device.top().getClass());
		// The agreement arrives as HTML in the intent extra "webViewActivity:data", which the
		// assertion searches.
		String html = device.top().getIntent().getStringExtra("webViewActivity:data");
		assertTrue(html, html.contains("<h3>User agreement</h3>"));
	}
}
