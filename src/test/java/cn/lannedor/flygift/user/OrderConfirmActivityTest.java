/*
 * Checks the order confirmation screen for a logged-in user, reached from the cart with every item
 * selected. The first test is refused payment while no pay type is set, then picks an address and
 * pays by Alipay. It follows the orderCartSave and payNotify requests through to the sent-gifts
 * list. The second test deletes the address above the chosen one and makes the chosen one the
 * default. The @After hook clears the static PayTask.testPaid flag, so a value set in one test
 * does not carry into the next.
 */
package cn.lannedor.flygift.user;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * C8: an order is confirmed with an address and a pay type, created on the server and paid; paid for oneself it
 * shows in the sent list as waiting for delivery (paid for a friend: SuprisedDialogTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class OrderConfirmActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
	}

	@After
	public void unpaid() {
		com.alipay.sdk.app.PayTask.testPaid = false;
	}

	@Test
	public void theCartIsOrderedToAChosenAddressPaidByAlipayAndWaitsForDelivery() throws Exception {
		for (String line : new String[] {"tap rl_main_mine_shopping_car", "tap rl_all_select", "tap btn_statement", "tap btn_order_confirm_pay"}) {
			device.exec(line);
		}
		// The first pay tap has no pay type chosen yet, so the screen refuses it with the
		// choice_paytype toast.
		assertTrue(device.screen().contains("[toast] " + device.top().getString(R.string.choice_paytype)));
		device.exec("tap ll_order_confirm_address");
		// Choosing a row in the address list returns to the confirmation screen with that address
		// filled in.
		device.exec("tap Tom Chen");
		assertEquals(OrderConfirmActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Tom Chen"));
		device.exec("tap rl_paytype_alipay");
		// The flag is set only for this pay tap, so PayTask reports a paid result.
		com.alipay.sdk.app.PayTask.testPaid = true;
		device.exec("tap btn_order_confirm_pay");
		// A paid order returns to the cart, which is now empty because the ordered items left it.
		assertEquals(ShoppingCarActivity.class, device.top().getClass());
		assertTrue(device.screen().contains(device.top().getString(R.string.shopping_car_is_empty)));
		String save = device.server.requests.stream().filter(r -> r.contains("a=orderCartSave")).findFirst().get();
		// The form-encoded request holds the cart ids 1 and 2 joined by a comma (%2C) and the name
		// with its space as '+'; is_sendme=1 marks the order as one for oneself.
		assertTrue(save, save.contains("item_cartid=1%2C2") && save.contains("address_name=Tom+Chen") && save.contains("is_sendme=1"));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=payNotify") && r.contains("pay_type=alipay")));
		device.exec("back");
		// Back leaves the cart for Mine, whose sent-gifts row has the To be delivered tab.
		device.exec("tap rl_main_mine_send_gift");
		device.exec("tap To be delivered");
		String sent = device.screen();
		assertTrue(sent, sent.contains("Rose Scented Candle") && sent.contains("Leather Card Wallet"));
	}

	@Test
	public void deletingTheAddressAboveTheChosenOneKeepsItChosenAndItsMarkMakesItTheDefault() throws Exception {
		// The second address is chosen, then the list is reopened and the delete control is tapped
		// for the address above it.
		for (String line : new String[] {"tap rl_main_mine_shopping_car", "tap rl_all_select", "tap btn_statement",
				"tap ll_order_confirm_address", "tap Tom Chen", "tap ll_order_confirm_address", "tap ll_address_delete"}) {
			device.exec(line);
		}
		// Lily's address above is gone; Tom's keeps its mark, and tapping the mark makes it the default
		String left = device.screen();
		assertTrue(left, !left.contains("Lily Chen") && left.contains("[image #iv_choice_address]"));
		device.exec("tap iv_choice_address");
		// The address that keeps its mark has id 2, and that id goes to setDefaultAddress.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=setDefaultAddress&id=2")));
	}
}
