/*
 * Checks the refunds list opened from Mine's refunds row after a phone login. The list must show
 * the requested and refunded orders with their status words, leave out other orders and all action
 * buttons, and be fetched by the orders call filtered on status 8|9. A product row must open its
 * product page.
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

/** C12: the refund orders (8 requested, 9 refunded) from Mine's "Refunds" row, without actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RefundActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void refundsShowTheirStateAndOpenTheirProducts() throws Exception {
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap rl_main_mine_send_refund"}) {
			device.exec(line);
		}
		assertEquals(RefundActivity.class, device.top().getClass());
		String refunds = device.screen();
		assertTrue(refunds, refunds.contains("O20250920001") && refunds.contains("Refund in progress")
				&& refunds.contains("O20250915001") && refunds.contains("Refunded"));
		// An order in another state must not appear, and the refund rows offer no refund-request
		// or tracking buttons.
		assertFalse(refunds, refunds.contains("O20251015001") || refunds.contains("(Request refund)") || refunds.contains("(Track delivery)"));
		// Both statuses are sent in one status parameter, separated by a pipe.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=orders&") && r.contains("status=8|9")));
		// Tapping a product name in an order opens that product's page.
		device.exec("tap Leather Card Wallet");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Leather Card Wallet"));
	}
}
