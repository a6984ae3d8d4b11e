/*
 * Checks the fly-gift card stack opened from an article. The tests cover filtering cards by tags
 * and resetting them, opening a card's product, and swiping the top card away. They also cover
 * failed tag and goods calls, liking and unliking from a card for a logged-in user, a two-finger
 * fling, and a data list with a null entry given straight to the SingleView. openCards() is the
 * shared way into the stack. LOGIN runs only in the test that needs a user, and fingers() builds
 * the multi-pointer events for the fling.
 */
package cn.lannedor.flygift.user;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import cn.lannedor.flygift.bean.RecommandProduct;
import cn.lannedor.flygift.widget.SingleView;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** C2 and C3: the card stack follows the chosen tags, resets, opens a product, swipes to the next, and likes from a card. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RecommandGiftActivityTest {

	/**
	 * The script starts after the opening dialog is gone, which setup handles, and ends back on
	 * Home so that openCards can follow.
	 */
	private static final String[] LOGIN = {"tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
			"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap Home"};

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	private void openCards() throws Exception {
		// The article is scrolled to its end before the fly-gift button is tapped.
		for (String line : new String[] {"tap Ten birthday gifts that never fail", "scroll lv_news_detail", "tap btn_news_detail_flygift"}) {
			device.exec(line);
		}
	}

	@Test
	public void cardsFollowTheTagsResetAndOpenAProduct() throws Exception {
		openCards();
		for (String line : new String[] {"tap ll_flygift_filter", "tap Him", "tap Thank you", "tap 100 to 300"}) {
			device.exec(line);
		}
		String chosen = device.screen();
		// The chosen tags are joined with a middle dot in the header, and only cards matching them
		// remain.
		assertTrue(chosen, chosen.contains("Him·Thank you·100 to 300") && chosen.contains("Fountain Pen"));
		assertFalse(chosen, chosen.contains("Plush Bear") || chosen.contains("Smart Watch"));
		// The header's left icon resets the filter to the prompt and reloads the cards with no
		// tags.
		device.exec("tap iv_head_left_icon");
		String reset = device.screen();
		assertTrue(reset, reset.contains(device.top().getString(R.string.please_choice_label)));
		String last = device.server.requests.stream().filter(r -> r.contains("a=loadgoods")).reduce((a, b) -> b).get();
		// The pattern needs tags= followed by nothing or by the next parameter, so
		// '...?tags=&page=1' matches and '...&tags=him' does not.
		assertTrue(last, last.matches(".*[?&]tags=(&.*)?"));
		device.exec("tap Fountain Pen");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Steel nib, engraved on request"));

		// the top card (drawn last) swiped away leaves the one below it on top
		device.exec("back");
		String cards = device.screen();
		// The top card is drawn last, so its title is the dump text just before the last title
		// marker; the second cut keeps only that line.
		String top = cards.substring(0, cards.lastIndexOf("  #tv_single_item_title"));
		top = top.substring(top.lastIndexOf('\n') + 1);
		device.exec("swipe single_view");
		String next = device.screen();
		// After the swipe, that title must be gone while other cards are still shown.
		assertFalse(next, next.contains(top + "  #tv_single_item_title"));
		assertTrue(next, next.contains("#tv_single_item_title"));
	}

	@Test
	public void aFailedAnswerIsToldAndShowsNoCardsOfTheLastFilter() throws Exception {
		// The test server's failing field names the call to fail until it is set back to null.
		device.server.api.failing = "Gift/giftTagsV2";
		openCards();
		assertTrue(device.screen().contains("[toast] Please try again later"));
		device.server.api.failing = null;
		// Going back and opening the cards again fetches the tags once more, now that the call
		// succeeds.
		for (String line : new String[] {"back", "scroll lv_news_detail", "tap btn_news_detail_flygift"}) {
			device.exec(line);
		}
		assertTrue(device.screen().contains("#tv_single_item_title"));
		device.server.api.failing = "Item/loadgoods";
		for (String line : new String[] {"tap ll_flygift_filter", "tap Him", "tap Thank you", "tap 100 to 300"}) {
			device.exec(line);
		}
		String cards = device.screen();
		// With loadgoods failing, the header shows the new filter, but none of the earlier cards
		// remain.
		assertTrue(cards, cards.contains("Him·Thank you·100 to 300") && !cards.contains("#tv_single_item_title"));
	}

	@Test
	public void aCardIsLikedAndUnlikedForTheUser() throws Exception {
		for (String line : LOGIN) {
			device.exec(line);
		}
		openCards();
		device.exec("tap iv_single_item_like_icon");
		String like = device.server.requests.stream().filter(r -> r.contains("a=like ")).findFirst().get();
		// The uuid is the text after uuid= up to the next '&'; for example, 'uuid=p1001&uid=1'
		// gives 'p1001'.
		String uuid = like.substring(like.indexOf("uuid=") + 5).split("&")[0];
		assertTrue(like, like.contains("uid=1"));
		// Cards carry their product uuid as a tag, which finds the liked card and its like count.
		View card = device.top().findViewById(R.id.single_view).findViewWithTag(uuid);
		TextView count = (TextView) card.findViewById(R.id.tv_single_item_like_num);
		assertEquals("1", count.getText().toString());
		device.exec("tap iv_single_item_like_icon");
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=unlike ") && r.contains("uuid=" + uuid)));
		// Unliking takes the same TextView from 1 back to 0.
		assertEquals("0", count.getText().toString());
		// the server keeps it: the product page says whether the user likes it
		device.exec("tap " + ((TextView) card.findViewById(R.id.tv_single_item_title)).getText());
		String detail = device.screen();
		assertTrue(detail, detail.contains(count.getText() + " likes") && detail.contains("Like  #tv_product_detail_collect_status"));
	}

	@Test
	public void theSecondFingerFlingsTheTopCardAndAGapInTheListLosesNoCard() throws Exception {
		openCards();
		SingleView stack = (SingleView) device.top().findViewById(R.id.single_view);
		// The last child is the top card, and its tag is compared after the fling.
		Object top = stack.getChildAt(stack.getChildCount() - 1).getTag();
		int[] at = new int[2];
		stack.getLocationInWindow(at);
		// The touch starts 60% across and halfway down the stack, in window coordinates.
		float x = at[0] + stack.getWidth() * 0.6f, y = at[1] + stack.getHeight() / 2f;
		// two fingers down, the first lifts, the second flings the card away
		long t = SystemClock.uptimeMillis();
		View root = stack.getRootView();
		// Pointer 0 goes down, then pointer 1 joins at index 1, which is shifted into the action
		// bits. Pointer 0 then lifts while both pointers are still in the event, as
		// ACTION_POINTER_UP needs.
		root.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(fingers(t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, 0, 1));
		root.dispatchTouchEvent(fingers(t + 20, MotionEvent.ACTION_POINTER_UP, x, y, 0, 1));
		// Pointer 1 alone moves left by 40 px a step for nine moves, then lifts; for example, step
		// 5 is at x - 200 and the UP is at x - 400.
		for (int i = 1; i <= 10; i++) {
			root.dispatchTouchEvent(fingers(t + 20 + 10 * i, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x - 40 * i, y, 1));
		}
		// 'wait' lets the fling finish before the new top card is checked.
		device.exec("wait");
		assertNotEquals(top, stack.getChildAt(stack.getChildCount() - 1).getTag());

		// a list with an empty entry before its products still deals a card for each, the last on top
		ArrayList<RecommandProduct> cards = new ArrayList<>(stack.getData());
		// A null goes in front of the products; the stack must skip it and deal one card per
		// product.
		cards.add(0, null);
		stack.setData(cards);
		device.exec("wait");
		assertEquals(cards.size() - 1, stack.getChildCount());
		// The list's last product must end up as the top card.
		assertEquals(cards.get(cards.size() - 1).uuid, stack.getChildAt(stack.getChildCount() - 1).getTag());
	}

	/** One touch event of the fingers with these ids, side by side from (x, y) in the window. */
	private static MotionEvent fingers(long time, int action, float x, float y, int... ids) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			// Each further finger sits 40 px to the right of the previous one; for example,
			// pointer index 1 is at x + 40.
			coords[i].x = x + 40 * i;
			coords[i].y = y;
		}
		// Down time and event time are both set to time; meta and button state are 0, precision is
		// 1, and device, edge flags, source and flags are 0.
		return MotionEvent.obtain(time, time, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
