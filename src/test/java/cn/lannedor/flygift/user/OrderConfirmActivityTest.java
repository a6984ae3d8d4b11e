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
 * C4 and C8: an order is confirmed with an address and a pay type, created on the server and paid; paid for
 * oneself it shows in the sent list as waiting for delivery, paid for a friend it opens the greeting card.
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
		com.tencent.mm.sdk.openapi.WXAPIFactory.testPaid = false;
	}

	@Test
	public void theCartIsOrderedToAChosenAddressPaidByAlipayAndWaitsForDelivery() throws Exception {
		for (String line : new String[] {"tap rl_main_mine_shopping_car", "tap rl_all_select", "tap btn_statement", "tap btn_order_confirm_pay"}) {
			device.exec(line);
		}
		assertTrue(device.screen().contains("[toast] " + device.top().getString(R.string.choice_paytype)));
		device.exec("tap ll_order_confirm_address");
		device.exec("tap Tom Chen");
		assertEquals(OrderConfirmActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Tom Chen"));
		device.exec("tap rl_paytype_alipay");
		com.alipay.sdk.app.PayTask.testPaid = true;
		device.exec("tap btn_order_confirm_pay");
		assertEquals(ShoppingCarActivity.class, device.top().getClass());
		assertTrue(device.screen().contains(device.top().getString(R.string.shopping_car_is_empty)));
		String save = device.server.requests.stream().filter(r -> r.contains("a=orderCartSave")).findFirst().get();
		assertTrue(save, save.contains("item_cartid=1%2C2") && save.contains("address_name=Tom+Chen") && save.contains("is_sendme=1"));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=payNotify") && r.contains("pay_type=alipay")));
		device.exec("back");
		device.exec("tap rl_main_mine_send_gift");
		device.exec("tap To be delivered");
		String sent = device.screen();
		assertTrue(sent, sent.contains("Rose Scented Candle") && sent.contains("Leather Card Wallet"));
	}

	@Test
	public void aMysteryGiftForAFriendPaidByWeChatOpensTheGreetingCard() throws Exception {
		for (String line : new String[] {"tap Home", "tap Ten birthday gifts that never fail", "scroll lv_news_detail",
				"tap btn_news_detail_flygift", "tap ll_flygift_filter", "tap Him", "tap Thank you",
				"tap 100 to 300", "tap ll_flygift_secret"}) {
			device.exec(line);
		}
		assertTrue(device.screen().contains("¥128.00  #tv_surpised_price"));
		device.exec("tap btn_surpised_firend");
		String confirm = device.screen();
		assertTrue(confirm, confirm.contains(device.top().getString(R.string.secret_gift) + "  #tv_product_name")
				&& confirm.contains("Total: ¥128.00"));
		device.exec("tap rl_paytype_weixin");
		com.tencent.mm.sdk.openapi.WXAPIFactory.testPaid = true;
		device.exec("tap btn_order_confirm_pay");
		assertEquals(CreetingCardActivity.class, device.top().getClass());
		// the card shows what was paid (the mystery gift's price, not "¥null")
		assertEquals("¥128.00", ((android.widget.TextView) device.top().findViewById(R.id.tv_creeting_card_product_money)).getText().toString());
		assertEquals(device.top().getString(R.string.secret_gift),
				((android.widget.TextView) device.top().findViewById(R.id.tv_creeting_card_product_title)).getText().toString());
		String save = device.server.requests.stream().filter(r -> r.contains("a=orderCartSave")).findFirst().get();
		assertTrue(save, save.contains("uuid=p1002") && save.contains("mystery=1") && save.contains("is_sendme=0"));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=payNotify") && r.contains("pay_type=weixin")));
	}
}
