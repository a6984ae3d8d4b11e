/*
 * Checks the Channel tab's recommended list: the first page's names and counts, one channel's page
 * and follower count, and a second page loaded on scroll. Setup dismisses the opening dialog
 * before each test. names() reads the list's adapter and keeps only ChannelInfo items, so any
 * other rows do not count toward the page sizes asserted.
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D1: the recommended channels, page by page, from the Channel tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RChannelFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	private List<String> names() {
		ListAdapter rows = ((ListView) device.top().findViewById(R.id.lv_recommand_channel)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			// Items that are not ChannelInfo are skipped, so only channels are counted.
			if (rows.getItem(i) instanceof ChannelInfo) {
				names.add(((ChannelInfo) rows.getItem(i)).name);
			}
		}
		return names;
	}

	@Test
	public void listsChannelsWithTheirCountsOpensOneAndLoadsTheNextPage() throws Exception {
		device.exec("tap Channel");
		String first = device.screen();
		assertTrue(first, first.contains("Gift Talk") && first.contains("Share your gift stories"));
		assertTrue(first, first.contains("3  articles") && first.contains("3  followers"));
		// five a page: the sixth channel comes with the second page
		assertEquals(5, names().size());

		device.exec("tap Flower Shop");
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("All about flowers"));
		// The follower count is read straight from the TextView, and String.valueOf turns its
		// CharSequence into a String for the comparison.
		assertEquals("2 followers", String.valueOf(((TextView) device.top().findViewById(R.id.tv_channel_care_num)).getText()));
		device.exec("back");

		// Scrolling to the end must ask for page 2 with limit 5 and add only the sixth channel;
		// after that short page, no page 3 request may follow.
		device.exec("scroll lv_recommand_channel");
		assertEquals(6, names().size());
		assertEquals("Sweet Tooth", names().get(5));
		// The whole request log is the failure message, so a mismatch shows every request that was
		// sent.
		assertTrue(device.server.requests.toString(), device.server.requests.stream()
				.anyMatch(r -> r.contains("a=channelList") && r.contains("page=2") && r.contains("limit=5")));
		assertFalse(device.server.requests.toString(), device.server.requests.stream()
				.anyMatch(r -> r.contains("a=channelList") && r.contains("page=3")));
	}
}
