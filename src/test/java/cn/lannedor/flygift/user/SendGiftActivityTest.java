/*
 * Logs in as the seeded user and opens the sent-gifts screen, whose tabs split that user's orders
 * by status. The tests walk the tabs, cancel and refund through confirmation dialogs and a server
 * outage, pay an unpaid order with the Alipay test flag, follow a shipping push and open parcel
 * tracking. Each test checks both the screen text and the requests recorded in
 * device.server.requests, and reopening a list shows the server's state rather than the screen's.
 */
package cn.lannedor.flygift.user;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C10 sent gifts by status and C11 the order actions, from Mine's "Sent gifts" row (user 1's seeded orders). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SendGiftActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		run("tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone", "type et_login_phone 13800000001",
				"tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap rl_main_mine_send_gift");
	}

	/**
	 * PayTask.testPaid is static, so it is reset after every test; otherwise a paid result set by
	 * one test would carry into the next test run in the same JVM.
	 */
	@After
	public void unpaid() {
		com.alipay.sdk.app.PayTask.testPaid = false;
	}

	private void run(String... lines) throws Exception {
		for (String line : lines) {
			device.exec(line);
		}
	}

	/**
	 * Counts the recorded requests containing the fragment, so "a=delOrder" matches every delete
	 * whatever its other parameters are.
	 */
	private long requests(String part) {
		return device.server.requests.stream().filter(r -> r.contains(part)).count();
	}

	@Test
	public void eachTabListsTheUsersOrdersOfItsStatuses() throws Exception {
		assertEquals(SendGiftActivity.class, device.top().getClass());
		String unpaid = device.screen();
		assertTrue(unpaid, unpaid.contains("O20251015001") && unpaid.contains("O20251014001") && unpaid.contains("(Pay now)"));
		assertFalse(unpaid, unpaid.contains("O20251012001"));
		device.exec("tap To be delivered");
		String paid = device.screen();
		assertTrue(paid, paid.contains("O20251012001") && paid.contains("O20251011001") && paid.contains("O20251011002")
				&& paid.contains("(Request refund)"));
		device.exec("tap To be signed");
		String shipped = device.screen();
		// O20251010001 is at status 6 too, but Tom sent it
		assertTrue(shipped, shipped.contains("O20251008001") && !shipped.contains("O20251010001") && shipped.contains("(Track delivery)"));
		device.exec("tap Signed");
		String signed = device.screen();
		assertTrue(signed, signed.contains("O20251001001") && !signed.contains("O20251008001"));
		// The pattern needs status to be exactly "5|4", followed by another parameter or the end,
		// so the Signed tab asked for both statuses in one request.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=orders&") && r.matches(".*status=5\\|4(&.*|$)")));
	}

	@Test
	public void cancelAndRefundAskFirstAndTheOrderLeavesTheList() throws Exception {
		device.exec("tap Cancel order");
		assertTrue(device.screen().contains("Cancel this order?"));
		device.exec("tap Cancel");
		// Cancelling the dialog must send no delete at all.
		assertEquals(0, requests("a=delOrder"));
		// With the server down the network_error toast shows and the order stays listed; the same
		// steps are repeated once the server is back.
		device.server.setDown(true);
		run("tap Cancel order", "tap OK");
		String down = device.screen();
		assertTrue(down, down.contains("[toast] " + device.top().getString(R.string.network_error)) && down.contains("O20251015001"));
		device.server.setDown(false);
		run("tap Cancel order", "tap OK");
		String cancelled = device.screen();
		assertTrue(cancelled, cancelled.contains("[toast] Order cancelled") && !cancelled.contains("O20251015001"));
		// Exactly one delete for this order reaches the recorded requests.
		assertEquals(1, requests("a=delOrder&uuid=O20251015001"));

		run("tap To be delivered", "tap Request refund", "tap OK");
		String refunded = device.screen();
		assertTrue(refunded, refunded.contains("[toast] Refund requested") && !refunded.contains("O20251012001"));
		assertEquals(1, requests("a=orderRefund uuid=O20251012001"));
		// both changes are the server's: the lists say the same when opened again
		run("up", "tap rl_main_mine_send_gift");
		assertFalse(device.screen().contains("O20251015001"));
		run("up", "tap rl_main_mine_send_refund");
		String refunds = device.screen();
		assertTrue(refunds, refunds.contains("O20251012001") && refunds.contains("Refund in progress"));
	}

	@Test
	public void payingAnUnpaidOrderBringsBackTheToBeDeliveredTab() throws Exception {
		com.alipay.sdk.app.PayTask.testPaid = true;
		device.exec("tap Pay now");
		assertEquals(OrderConfirmActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Rose Scented Candle"));
		run("tap Alipay", "tap Pay");
		assertEquals(SendGiftActivity.class, device.top().getClass());
		// Pager item 1 is the "To be delivered" tab, the one a paid order moves to.
		assertEquals(1, ((android.support.v4.view.ViewPager) device.top().findViewById(R.id.vp_send_gift_content)).getCurrentItem());
		run("up", "tap rl_main_mine_send_gift");
		assertFalse(device.screen().contains("O20251015001"));
		device.exec("tap To be delivered");
		assertTrue(device.screen().contains("O20251015001"));
	}

	@Test
	public void aShippedOrdersPushOpensTheToBeSignedTab() throws Exception {
		run("push {\"title\":\"Order shipped\",\"description\":\"On its way\",\"messageType\":4,\"content\":{\"status\":\"3\"}}",
				"tap On its way");
		// The shipping push with status "3" opens sent gifts on pager item 2, the "To be signed"
		// tab.
		assertEquals(2, ((android.support.v4.view.ViewPager) device.top().findViewById(R.id.vp_send_gift_content)).getCurrentItem());
	}

	@Test
	public void logisticsOpensTheCourierPage() throws Exception {
		run("tap To be signed", "tap Track delivery");
		assertEquals(WebViewActivity.class, device.top().getClass());
		WebView web = (WebView) device.top().findViewById(R.id.mwv_user_ageen);
		// The courier page URL carries the shipped order's courier code and number, read back
		// through Robolectric's WebView shadow.
		assertEquals("http://shop.api.example/api/kuaidi/get.php?code=sf&number=SF1234567890&showhtml=1",
				shadowOf(web).getLastLoadedUrl());
	}
}
