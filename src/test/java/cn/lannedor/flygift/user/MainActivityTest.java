/*
 * Covers the app from its launch to its exit: the update dialog and then the tabs, the cart badge
 * before and after a logout, version checks set off by a tapped push, a new intent picking a tab,
 * and the double back press. cartBadge reads the number from the cart item's action view.
 * serverVersion returns the server's version object, which a test edits before the next check
 * runs.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.app.Instrumentation;
import android.content.Intent;
import com.google.gson.JsonObject;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A1 and A3: the app's start and its exit, from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	private String cartBadge() {
		// the number stands beside the cart icon in the menu item's view
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) device.top().findViewById(R.id.toolbar);
		// The action view is a ViewGroup whose second child, at index 1, is the text holding the
		// number.
		android.view.ViewGroup item = (android.view.ViewGroup) toolbar.getMenu().findItem(R.id.action_shoppingcar).getActionView();
		return String.valueOf(((android.widget.TextView) item.getChildAt(1)).getText());
	}

	@Test
	public void startOffersTheUpdateAndShowsEveryTabFromTheBackend() throws Exception {
		String first = device.screen();
		// The update dialog is on screen first; tapping Cancel dismisses it before the tabs are
		// checked.
		assertTrue(first, first.contains("New in 1.1.0: faster gift finder and a new cart."));
		device.exec("tap Cancel");
		String home = device.screen();
		assertFalse(home, home.contains("New in 1.1.0"));
		assertTrue(home, home.contains("Birthday") && home.contains("Family") && home.contains("Ten birthday gifts that never fail"));
		device.exec("tap Channel");
		assertTrue(device.screen().contains("Gift Talk"));
		device.exec("tap Mine");
		assertTrue(device.screen().contains("#tv_main_mine_login"));
	}

	@Test
	public void cartBadgeCountsTheUsersCartAfterLoginAndEmptiesAtLogout() throws Exception {
		device.exec("tap Cancel");
		for (String line : new String[] {"tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap Home"}) {
			device.exec(line);
		}
		// The logged-in user's cart gives 3; after the logout below, the badge must read 0.
		assertEquals("3", cartBadge());
		for (String line : new String[] {"tap Mine", "tap iv_head_right_icon", "tap rl_setting_logout", "tap OK", "tap Home"}) {
			device.exec(line);
		}
		assertEquals("0", cartBadge());
	}

	/** The server's answer to the version check, which a test may change. */
	static JsonObject serverVersion(Device device) {
		// Reaches the api's private "store" field by reflection and calls its object method with
		// "version".
		return ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(device.server.api, "store"), "object",
				ReflectionHelpers.ClassParameter.from(String.class, "version"));
	}

	@Test
	public void aNewMainPageSkipsAVersionItCannotReadAndCancellingAMandatoryUpdateCloses() throws Exception {
		device.exec("tap Cancel");
		// A version string the check cannot read must not bring up the update dialog.
		serverVersion(device).addProperty("version", "1.0-beta");
		// Tapping a push with messageType 3 leads to a new main page, whose version check then
		// runs.
		device.exec("push {\"title\":\"Fly Gift\",\"description\":\"Spring sale\",\"messageType\":3}");
		device.exec("tap Spring sale");
		assertFalse(device.screen().contains("New in 1.1.0"));
		serverVersion(device).addProperty("version", "1.1.0");
		// With mastbe set to "1", cancelling the update must close the app, leaving no activity on
		// top.
		serverVersion(device).addProperty("mastbe", "1");
		device.exec("push {\"title\":\"Fly Gift\",\"description\":\"Summer sale\",\"messageType\":3}");
		device.exec("tap Summer sale");
		device.exec("tap Cancel");
		assertNull(device.top());
	}

	@Test
	public void aNewIntentOpensTheTabItAsksFor() throws Exception {
		device.exec("tap Cancel");
		MainActivity main = (MainActivity) device.top();
		// The activity's private mInstrumentation is read by reflection so the test can drive its
		// lifecycle by hand.
		Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
		// Pause, new intent, then resume is the order Android uses to deliver a new intent to a
		// running activity.
		instrumentation.callActivityOnPause(main);
		// Asking for page 2 must open the Mine tab, which the login link identifies.
		instrumentation.callActivityOnNewIntent(main, new Intent(main, MainActivity.class).putExtra(MainActivity.PAGE_SELECTED, 2));
		instrumentation.callActivityOnResume(main);
		device.exec("wait");
		String mine = device.screen();
		assertTrue(mine, mine.contains("#tv_main_mine_login"));
	}

	@Test
	public void backTwiceExitsAndTheFirstPressOnlyWarns() throws Exception {
		device.exec("tap Cancel");
		device.exec("back");
		String warned = device.screen();
		// The first back only shows this toast; the second one finishes the app.
		assertTrue(warned, warned.contains("[toast] " + device.top().getString(R.string.click_againt_finish)));
		device.exec("back");
		assertNull(device.top());
	}
}
