/*
 * Exercises a channel's page opened from the Channel tab: the follower count and follow button
 * label, the login step a logged-out follow takes, and how following or unfollowing there updates
 * the Recommended rows and the Following list on return. The helpers read the label, the count and
 * the matching adapter row straight from the top activity's views instead of from the screen text.
 * Each test starts logged out on the Channel tab. The second test's steps build on each other,
 * because every follow changes server state that later checks read.
 */
package cn.lannedor.flygift.user;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.bean.ChannelInfo;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** D4: a channel's page, following and unfollowing it (the channel lists follow). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChannelDetailActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Channel");
	}

	/** The follow button's label (read from the view: the header may stand partly scrolled under the toolbar). */
	private String careText() {
		// String.valueOf turns the CharSequence into a String, so assertEquals compares text
		// rather than objects.
		return String.valueOf(((TextView) device.top().findViewById(R.id.tv_channel_care_text)).getText());
	}

	/** The row of the recommended list that shows this channel. */
	private ChannelInfo recommended(String name) {
		// Reads the adapter's items instead of the rows on screen, so a channel scrolled out of
		// view is still found.
		ListAdapter adapter = ((ListView) device.top().findViewById(R.id.lv_recommand_channel)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The instanceof check skips any item that is not a ChannelInfo. The first name match
			// is returned, and null comes back when nothing matches.
			if (adapter.getItem(i) instanceof ChannelInfo && name.equals(((ChannelInfo) adapter.getItem(i)).name)) {
				return (ChannelInfo) adapter.getItem(i);
			}
		}
		return null;
	}

	private String followers() {
		return String.valueOf(((TextView) device.top().findViewById(R.id.tv_channel_care_num)).getText());
	}

	@Test
	public void theBarCollapsesBeforeTheChannelHasLoaded() throws Exception {
		for (String line : new String[] {"tap Mine", "tap tv_main_mine_login", "tap tv_login_phone", "type et_login_phone 13800000001",
				"tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap Channel", "tap Following"}) {
			device.exec(line);
		}
		// opened by id, with the network down: no channel info yet
		device.server.setDown(true);
		device.exec("tap Gift Talk");
		((android.support.design.widget.AppBarLayout) device.top().findViewById(R.id.appbar_channel)).setExpanded(false, false);
		// The wait lets pending work run after the bar is collapsed. The test passes only if the
		// page is still the top activity afterwards.
		device.exec("wait");
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
	}

	@Test
	public void followAsksForALoginThenFollowsAndUnfollowsAndTheListsFollow() throws Exception {
		device.exec("tap Handmade Club");
		assertTrue(device.screen().contains("Make it yourself"));
		// The channel starts at 1 follower with the Follow label; the later checks expect the
		// count to step to 2 and back to 1.
		assertEquals("1 followers", followers());
		assertEquals(device.top().getString(R.string.follow), careText());

		// logged out the server answers 1000, and the app goes to the login
		device.exec("tap ll_channel_care");
		assertEquals(LoginActivity.class, device.top().getClass());
		for (String line : new String[] {"tap tv_login_phone", "type et_login_phone 13800000001", "tap btn_login_code",
				"type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
		// After the login the page comes back still showing Follow: the follow tapped while logged
		// out is not carried out, so a second tap is needed.
		assertEquals(device.top().getString(R.string.follow), careText());

		device.exec("tap ll_channel_care");
		assertEquals(device.top().getString(R.string.has_follow), careText());
		assertEquals("2 followers", followers());

		device.exec("back");
		// Back lands on the Recommended list, whose row object must already carry isfollow "1" and
		// follows "2" without the test reloading it.
		ChannelInfo row = recommended("Handmade Club");
		assertNotNull(row);
		assertEquals("1", row.isfollow);
		assertEquals("2", row.follows);
		device.exec("tap Following");
		assertTrue(device.screen().contains("Handmade Club  #tv_care_channel_item_name"));

		device.exec("tap Handmade Club");
		device.exec("tap ll_channel_care");
		assertEquals(device.top().getString(R.string.follow), careText());
		assertEquals("1 followers", followers());
		device.exec("back");
		String following = device.screen();
		assertFalse(following, following.contains("Handmade Club  #tv_care_channel_item_name"));
		assertTrue(following, following.contains("Gift Talk  #tv_care_channel_item_name"));
		assertEquals("0", recommended("Handmade Club").isfollow);

		// followed again while the Following list is loaded, it comes back there
		for (String line : new String[] {"tap Recommended", "tap Handmade Club", "tap ll_channel_care", "back", "tap Following"}) {
			device.exec(line);
		}
		assertTrue(device.screen().contains("Handmade Club  #tv_care_channel_item_name"));
	}
}
