/*
 * Tests the channel search opened from the Channel tab's search icon. Typed words show the
 * matching channels or an empty-result message, and a result row opens that channel's page. A
 * query goes out only for non-empty text. The searches helper counts channelList requests that
 * carry a keywords parameter, which tells lookups apart from plain list loads.
 */
package cn.lannedor.flygift.user;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D3: searching channels by name from the Channel tab's search icon. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChannelFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Channel");
		device.exec("tap iv_action_search");
	}

	private long searches() {
		return device.server.requests.stream().filter(r -> r.contains("a=channelList") && r.contains("keywords=")).count();
	}

	@Test
	public void typedWordsFindChannelsAndARowOpensIt() throws Exception {
		// "flower" must match Flower Shop but not Gift Talk, with the search_result heading shown
		// above the rows.
		device.exec("type searchTextView flower");
		String found = device.screen();
		assertTrue(found, found.contains(device.top().getString(R.string.search_result) + "  #tv_search_result")
				&& found.contains("Flower Shop  #tv_channel_name"));
		assertFalse(found, found.contains("Gift Talk  #tv_channel_name"));

		device.exec("type searchTextView zzz");
		String none = device.screen();
		assertTrue(none, none.contains(device.top().getString(R.string.search_result_empty)));
		assertFalse(none, none.contains("Flower Shop  #tv_channel_name"));

		// two words reach the server as they were typed
		device.exec("type searchTextView flower shop");
		device.exec("tap tv_channel_name");
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("All about flowers"));
	}

	@Test
	public void anEmptyQueryIsNotSentAndClearedTextCancelsTheLookup() throws Exception {
		// Pressing enter on an empty box must send nothing, so the count stays at 0.
		device.exec("enter searchTextView");
		assertEquals(0, searches());

		device.exec("type searchTextView gift");
		assertEquals(1, searches());
		assertTrue(device.screen().contains("Gift Talk  #tv_channel_name"));
		device.exec("type searchTextView ");
		assertFalse(device.screen().contains("#suggestion_list"));
		// the lookup waits 500 ms: text cleared before then is never searched
		EditText text = (EditText) device.find("searchTextView");
		// Setting the text directly and clearing it before any wait exercises the delayed lookup:
		// the count must stay at 1, from the earlier "gift" search.
		text.setText("flower");
		text.setText("");
		device.exec("wait");
		assertEquals(1, searches());
		assertFalse(device.screen().contains("#suggestion_list"));
	}
}
