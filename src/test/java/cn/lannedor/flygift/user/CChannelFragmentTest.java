package cn.lannedor.flygift.user;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D2: the channels the user follows, each with its latest article; logged out it asks for a login; none left: the empty message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CChannelFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	@Test
	public void loggedOutTheTabAsksForALoginAndLoggedInListsTheFollowedChannels() throws Exception {
		device.exec("tap Channel");
		device.exec("tap Following");
		String out = device.screen();
		assertTrue(out, out.contains(device.top().getString(R.string.click_login)));
		assertFalse(device.server.requests.toString(), device.server.requests.stream().anyMatch(r -> r.contains("a=followList")));
		device.exec("tap tv_load_empty_msg");
		assertEquals(LoginActivity.class, device.top().getClass());

		for (String line : new String[] {"tap tv_login_phone", "type et_login_phone 13800000001", "tap btn_login_code",
				"type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
		assertEquals(MainActivity.class, device.top().getClass());
		String followed = device.screen();
		// Lily follows Gift Talk and Flower Shop; each row shows the channel's newest article
		assertTrue(followed, followed.contains("#tv_care_channel_item_name") && followed.contains("Gift Talk")
				&& followed.contains("Desk gadgets under 50") && followed.contains("Flower Shop"));
		assertFalse(followed, followed.contains("Handmade Club"));

		// a row's header opens the channel by its id
		device.exec("tap rl_care_channel_item_head");
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Share your gift stories"));
		assertEquals(device.top().getString(R.string.has_follow),
				String.valueOf(((TextView) device.top().findViewById(R.id.tv_channel_care_text)).getText()));
		assertTrue(device.server.requests.toString(), device.server.requests.stream()
				.anyMatch(r -> r.contains("a=info&channel_id=1")));

		// unfollowing the last followed channel leaves the tab with its empty message
		for (String line : new String[] {"tap ll_channel_care", "back", "tap Flower Shop", "tap ll_channel_care", "back"}) {
			device.exec(line);
		}
		String none = device.screen();
		assertTrue(none, none.contains("[list #lv_recommand_channel: 0 rows]")
				&& none.contains(device.top().getString(R.string.load_empty) + "  #tv_load_empty_msg"));
	}

	@Test
	public void aFollowedChannelWithoutArticlesShowsItsNameAndNoArticleToOpen() throws Exception {
		for (String line : new String[] {"tap Channel", "tap Following", "tap tv_load_empty_msg", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap Recommended", "scroll lv_recommand_channel", "tap Book Nook", "tap ll_channel_care", "back", "tap Following",
				"scroll lv_recommand_channel"}) {
			device.exec(line);
		}
		// Book Nook has no article yet: its row, the last, shows its name and no article area to tap
		ListView list = (ListView) device.find("lv_recommand_channel");
		View row = list.getChildAt(2 - list.getFirstVisiblePosition());
		assertEquals("Book Nook", String.valueOf(((TextView) row.findViewById(R.id.tv_care_channel_item_name)).getText()));
		assertFalse(row.findViewById(R.id.rl_care_channel_item_1).isShown());
	}
}
