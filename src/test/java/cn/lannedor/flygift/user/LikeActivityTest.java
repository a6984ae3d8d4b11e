/*
 * Logs in, opens the likes list from Mine, and checks two ways a product leaves it. In the first,
 * edit mode shows a delete button that sends an unlike and empties the grid, and reopening the
 * list then shows the no-likes text. In the second, the product page's Liked toggle is tapped, and
 * going back leaves the product off the list.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** C14: user 1's liked products from Mine's "My likes"; edit mode unlikes, and so does the product page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LikeActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap rl_main_mine_collect"}) {
			device.exec(line);
		}
	}

	@Test
	public void editModeUnlikesAProduct() throws Exception {
		assertEquals(LikeActivity.class, device.top().getClass());
		String likes = device.screen();
		// The delete buttons must be absent before edit mode is switched on.
		assertTrue(likes, likes.contains("Silver Heart Necklace") && likes.contains("299.00") && !likes.contains("#ibtn_like_item_delete"));
		// the page's title is drawn beside the Edit button (the screen lists only views with a visible rect)
		assertTrue(likes, likes.contains(device.top().getString(R.string.like) + "  #tv_head_title"));
		device.exec("tap tv_head_right_text");
		assertTrue(device.screen().contains("#ibtn_like_item_delete"));
		device.exec("tap ibtn_like_item_delete");
		// Zero rows right after the delete, before any reload, so the grid itself dropped the
		// item.
		assertTrue(device.screen().contains("[list #gv_likes: 0 rows]"));
		// The unlike request must name the deleted product's uuid.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=unlike uuid=p1003")));
		// Going up and reopening builds a new LikeActivity, so the empty text comes from a fresh
		// load rather than from the old grid.
		device.exec("up");
		device.exec("tap rl_main_mine_collect");
		String empty = device.screen();
		assertTrue(empty, empty.contains(device.top().getString(R.string.no_like_product)));
	}

	@Test
	public void unlikingOnTheProductPageDropsItOnReturn() throws Exception {
		device.exec("tap Silver Heart Necklace");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		device.exec("tap Liked");
		// Going up returns to the existing LikeActivity, which must no longer list the product
		// without being reopened.
		device.exec("up");
		assertEquals(LikeActivity.class, device.top().getClass());
		String likes = device.screen();
		assertFalse(likes, likes.contains("Silver Heart Necklace"));
	}
}
