package cn.lannedor.flygift.user.fragment;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import cn.lannedor.flygift.user.AddressManagerActivity;
import cn.lannedor.flygift.user.LoginActivity;
import cn.lannedor.flygift.user.MainActivity;
import cn.lannedor.flygift.user.MineActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.user.SettingActivity;
import com.lannedor.widget.BadgeView;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** E1 and E8: the Mine tab's profile summary, its rows that need login, the new-message badge, sharing the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MineFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Mine");
	}

	private void logIn() throws Exception {
		for (String line : new String[] {"tap tv_main_mine_login", "tap tv_login_phone", "type et_login_phone 13800000001",
				"tap btn_login_code", "type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
	}

	/** The dot that the badge puts beside the message icon. */
	private boolean badgeShown() {
		BadgeView badge = badge(device.top().getWindow().getDecorView());
		if (badge == null) {
			throw new AssertionError("no badge");
		}
		return badge.getVisibility() == View.VISIBLE;
	}

	private static BadgeView badge(View view) {
		if (view instanceof BadgeView) {
			return (BadgeView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			BadgeView badge = badge(((ViewGroup) view).getChildAt(i));
			if (badge != null) {
				return badge;
			}
		}
		return null;
	}

	@Test
	public void rowsNeedLoginAndTheProfileShowsAfterIt() throws Exception {
		assertFalse(badgeShown());
		device.exec("tap rl_main_mine_send_address");
		assertEquals(LoginActivity.class, device.top().getClass());
		device.exec("back");
		// settings need no login
		device.exec("tap iv_head_right_icon");
		assertEquals(SettingActivity.class, device.top().getClass());
		device.exec("back");

		logIn();
		String mine = device.screen();
		assertTrue(mine, mine.contains("Lily  #tv_main_mine_nickname") && mine.contains("1990年01月01日  #tv_main_mine_birthday"));
		// the seeded user has unread replies to her channel comments
		assertTrue(badgeShown());
		device.exec("tap rl_main_mine_send_address");
		assertEquals(AddressManagerActivity.class, device.top().getClass());
		device.exec("back");
		device.exec("tap rl_main_mine_userinfo");
		assertEquals(MineActivity.class, device.top().getClass());
	}

	@Test
	public void shareTheAppOffersQqAndWeChat() throws Exception {
		device.exec("tap rl_main_mine_share_app");
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("m=Socketv2&a=getShareInfo")));
		String offered = device.screen();
		assertTrue(offered, offered.contains("QQ  #tv_choice_img_item_title") && offered.contains("WeChat  #tv_choice_img_item_title"));
		// QQ answers the user's cancel, which the app's QQ listener (BaseUiListener) logs; the dialog closes
		long cancels = qqCancels();
		device.exec("tap QQ");
		String after = device.screen();
		assertFalse(after, after.contains("#tv_choice_img_item_title"));
		assertEquals(MainActivity.class, device.top().getClass());
		assertEquals(cancels + 1, qqCancels());
		// the second time the saved share data opens the dialog at once; WeChat answers the cancel through
		// the app's WXEntryActivity
		device.exec("tap rl_main_mine_share_app");
		device.exec("tap WeChat");
		String weixin = device.screen();
		assertTrue(weixin, weixin.contains("[toast] " + device.top().getString(R.string.errcode_cancel)));
		assertEquals(MainActivity.class, device.top().getClass());
	}

	private static long qqCancels() {
		return ShadowLog.getLogsForTag("flygift").stream().filter(log -> "qq cancel".equals(log.msg)).count();
	}
}
