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

/** C4: a mystery gift that fits the tags reveals its price and is ordered and paid for oneself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SuprisedDialogTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@After
	public void unpaid() {
		com.alipay.sdk.app.PayTask.testPaid = false;
	}

	@Test
	public void aMysteryGiftIsRevealedOrderedAndPaidForMe() throws Exception {
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap Home", "tap Ten birthday gifts that never fail", "scroll lv_news_detail", "tap btn_news_detail_flygift",
				"tap ll_flygift_filter", "tap Her", "tap Anniversary", "tap Over 300", "tap ll_flygift_secret"}) {
			device.exec(line);
		}
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=loadgoods") && r.contains("tags=1|12|23") && r.contains("mystery=1")));
		// Her, an anniversary, over 300: the perfume fits best
		assertTrue(device.screen().contains("¥459.00  #tv_surpised_price"));
		device.exec("tap btn_surpised_self");
		assertEquals(OrderConfirmActivity.class, device.top().getClass());
		String confirm = device.screen();
		assertTrue(confirm, confirm.contains(device.top().getString(R.string.secret_gift) + "  #tv_product_name")
				&& confirm.contains("Lily Chen"));
		device.exec("tap rl_paytype_alipay");
		com.alipay.sdk.app.PayTask.testPaid = true;
		device.exec("tap btn_order_confirm_pay");
		// paid: the order screen and the card stack close, back to the article
		assertEquals(NewsDetailActivity.class, device.top().getClass());
		String save = device.server.requests.stream().filter(r -> r.contains("a=orderCartSave")).findFirst().get();
		assertTrue(save, save.contains("uuid=p1009") && save.contains("mystery=1") && save.contains("is_sendme=1"));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=payNotify") && r.contains("total_fee=459.00")));
	}
}
