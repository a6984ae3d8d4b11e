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
 * C4 and C8's paid path: a mystery gift that fits the tags reveals its price; for oneself the order goes to one's own
 * address, for a friend to the friend's; paid by WeChat it opens the greeting card, and a closed order screen does not.
 */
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
		com.tencent.mm.sdk.openapi.WXAPIFactory.testPaid = false;
	}

	@Test
	public void aMysteryGiftIsRevealedOrderedForAFriendAndPaidByWeChat() throws Exception {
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
		String confirm = device.screen();
		assertTrue(confirm, confirm.contains(device.top().getString(R.string.secret_gift) + "  #tv_product_name")
				&& confirm.contains("Lily Chen"));
		device.exec("up");
		device.exec("tap btn_surpised_firend");
		// for a friend: the friend block, not the buyer's own address
		confirm = device.screen();
		assertTrue(confirm, confirm.contains("This gift is for a friend") && !confirm.contains("Lily Chen")
				&& confirm.contains("Total: ¥459.00"));
		// closed, this screen must not react to the payment below
		device.exec("up");
		for (String line : new String[] {"tap btn_surpised_firend", "tap ll_order_confirm_address", "type et_edit_address_name Ann Lee",
				"type et_edit_address_detail 12 West Lake Road", "tap tv_edit_address_area", "tap 上海市", "tap 上海市", "tap 徐汇区",
				"type et_edit_address_phone 13900000002", "tap tv_actionbar_right", "tap rl_paytype_weixin"}) {
			device.exec(line);
		}
		assertTrue(device.screen().contains("Ann Lee (13900000002)"));
		com.tencent.mm.sdk.openapi.WXAPIFactory.testPaid = true;
		device.exec("tap btn_order_confirm_pay");
		assertEquals(CreetingCardActivity.class, device.top().getClass());
		// the card shows what was paid (the mystery gift's price, not "¥null")
		assertEquals("¥459.00", ((android.widget.TextView) device.top().findViewById(R.id.tv_creeting_card_product_money)).getText().toString());
		assertEquals(device.top().getString(R.string.secret_gift),
				((android.widget.TextView) device.top().findViewById(R.id.tv_creeting_card_product_title)).getText().toString());
		String save = device.server.requests.stream().filter(r -> r.contains("a=orderCartSave")).findFirst().get();
		assertTrue(save, save.contains("uuid=p1009") && save.contains("mystery=1") && save.contains("is_sendme=0")
				&& save.contains("address_name=Ann+Lee"));
		assertEquals(1, device.server.requests.stream().filter(r -> r.contains("a=orderCartSave")).count());
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=payNotify") && r.contains("pay_type=weixin")));
		device.exec("up");
		device.exec("tap OK");
		// the card stack closed: back at the article, with no second card from the closed screen
		assertEquals(NewsDetailActivity.class, device.top().getClass());
	}
}
