/*
 * Tests one timeline conversation opened from the logged-in user's Timeline. It checks that posts
 * are listed newest first with place, weather and images, that a timesList request goes out for
 * that conversation, and that signing for a received gift is kept by the server. The second test
 * drives the list adapter directly, to check that a reused row updates its gift area when the
 * sender changes. Setup logs in through the Mine tab and opens Timeline before each test.
 */
package cn.lannedor.flygift.user;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.adapter.CircleAdapter;
import cn.lannedor.flygift.bean.NewMsgInfo;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** F3: one conversation's posts (times/timesList), and signing for the gift received in one of them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CircleActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap Messages", "tap Timeline"}) {
			device.exec(line);
		}
	}

	@Test
	public void postsShowNewestFirstAndTheGiftIsSignedFor() throws Exception {
		device.exec("tap Tom");
		assertEquals(CircleActivity.class, device.top().getClass());
		String posts = device.screen();
		int gift = posts.indexOf("Tom sent you a gift");
		int mine = posts.indexOf("So pretty! Thank you.");
		int first = posts.indexOf("Look what I found at the market!");
		// Positions in the screen text stand for list order: the gift post must come before the
		// reply, and the reply before the first post.
		assertTrue(posts, gift >= 0 && gift < mine && mine < first);
		assertTrue(posts, posts.contains("Qingdao") && posts.contains("Cloudy") && posts.contains("[list #gv_circle_item_imgs: 2 rows]"));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("m=times&a=timesList") && r.contains("tid=101")));
		device.exec("tap Sign for it");
		// Signing sends confirmOrder with the gift's order uuid, and the row's label then reads
		// Signed for.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=confirmOrder&uuid=O20251010001")));
		assertTrue(device.screen().contains("Signed for"));
		// the server keeps it: the conversation opened again still shows it signed for
		device.exec("back");
		device.exec("tap Tom");
		String again = device.screen();
		assertTrue(again, again.contains("Signed for  #tv_circle_item_gifts_detail"));
		assertFalse(again, again.contains("(Sign for it)"));
	}

	@Test
	public void aRowUsedAgainForAReceivedGiftShowsItsGiftArea() throws Exception {
		device.exec("tap Tom");
		ListView list = (ListView) device.top().findViewById(R.id.lv_circle);
		CircleAdapter adapter = (CircleAdapter) list.getAdapter();
		// a row that showed a gift Lily sent is used again for the gift Tom sent: its gift area shows
		NewMsgInfo gift = adapter.getItem(0);
		// With uid "1", the first getView builds the row as a gift the user sent. Setting uid to
		// "2" and passing that row back as convertView makes the adapter reuse it for a received
		// gift, whose gift area must become visible.
		gift.uid = "1";
		View row = adapter.getView(0, null, list);
		gift.uid = "2";
		adapter.getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_circle_item_gifts_show).getVisibility());
	}
}
