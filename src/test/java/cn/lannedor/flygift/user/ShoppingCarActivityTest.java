/*
 * Logs in and opens the cart. It checks that checkout needs a selection, that + and - send the new
 * quantity to the server, and that the row and select-all toggles drive the total. A quantity
 * reduced to zero removes the row on reload, and a swiped row's delete empties it on the server.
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

/** C7: the cart's quantities, removal at one, selection and totals, checkout, and delete by swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShoppingCarActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap rl_main_mine_shopping_car"}) {
			device.exec(line);
		}
	}

	@Test
	public void quantitiesSelectionTotalsAndCheckout() throws Exception {
		assertEquals(ShoppingCarActivity.class, device.top().getClass());
		device.exec("tap btn_statement");
		// Checkout with nothing selected only toasts you_dont_choice_product.
		assertTrue(device.screen().contains("[toast] " + device.top().getString(R.string.you_dont_choice_product)));
		device.exec("tap iv_add");
		// Add on row c1 sends number=3, so that row held 2 before the tap.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=updateCartNum") && r.contains("uuidstr=c1") && r.contains("number=3")));
		device.exec("tap rl_select");
		// Row c1 alone totals ¥177.00; select-all gives ¥305.00, so the other row adds 305.00 -
		// 177.00 = 128.00, the wallet's price at checkout.
		assertTrue(device.screen().contains("¥177.00  #tv_count_price"));
		device.exec("tap rl_all_select");
		assertTrue(device.screen().contains("¥305.00  #tv_count_price"));
		device.exec("tap rl_all_select");
		// A second select-all tap clears every selection and the total returns to ¥0.00.
		assertTrue(device.screen().contains("¥0.00  #tv_count_price"));
		// Three taps take c1 from 3 to 0, and reaching 0 is sent as reduceCartNum with number=0.
		for (int i = 0; i < 3; i++) {
			device.exec("tap iv_reduce");
		}
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=reduceCartNum") && r.contains("uuidstr=c1") && r.contains("number=0")));
		// the server's cart is what the screen shows: open it again
		device.exec("back");
		device.exec("tap rl_main_mine_shopping_car");
		String cart = device.screen();
		// After reopening, the row brought to zero is gone, so the server dropped it.
		assertFalse(cart, cart.contains("Rose Scented Candle"));
		assertTrue(cart, cart.contains("Leather Card Wallet"));
		device.exec("tap rl_all_select");
		device.exec("tap btn_statement");
		assertEquals(OrderConfirmActivity.class, device.top().getClass());
		String order = device.screen();
		assertTrue(order, order.contains("Leather Card Wallet") && order.contains("x1") && order.contains("¥128.00  #tv_order_confirm_count"));
		// a row swiped aside offers its delete, which empties it on the server too
		device.exec("back");
		device.exec("swipe swipe_menu_listview 0");
		device.exec("tap 删除");
		// The swipe menu's delete is also sent as reduceCartNum with number=0, here for c2.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=reduceCartNum") && r.contains("uuidstr=c2") && r.contains("number=0")));
		assertFalse(device.screen().contains("Leather Card Wallet"));
	}
}
