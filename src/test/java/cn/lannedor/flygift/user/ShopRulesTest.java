/*
 * Checks the shop's guards. As a guest, liking, adding to the cart, liking in the gift finder and
 * asking for a mystery gift each open the login screen, and no like or add-to-cart request is
 * sent. A user whose cart starts empty reaches payment without an address, gets the
 * please_write_address toast, and no order request is sent.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shop's checks: a guest is sent to log in before liking, buying or a mystery gift; no address, no order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShopRulesTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	/**
	 * Runs the steps, requires login on top, then goes back so the next check starts from the
	 * screen the steps left.
	 */
	private void expectLogin(String... lines) throws Exception {
		for (String line : lines) {
			device.exec(line);
		}
		assertEquals(LoginActivity.class, device.top().getClass());
		device.exec("back");
	}

	@Test
	public void aGuestIsSentToLogIn() throws Exception {
		for (String line : new String[] {"tap Ten birthday gifts that never fail", "scroll lv_news_detail", "tap btn_article_product_buy"}) {
			device.exec(line);
		}
		expectLogin("tap ll_product_detail_collect");
		expectLogin("tap btn_add_to_shoppingcat", "tap Rose", "tap Small", "tap btn_choice_attr_confirm");
		// Back from the product to the article, whose gift-finder button comes next.
		device.exec("back");
		device.exec("tap btn_news_detail_flygift");
		expectLogin("tap iv_single_item_like_icon");
		for (String line : new String[] {"tap ll_flygift_filter", "tap Her", "tap Anniversary", "tap Over 300"}) {
			device.exec(line);
		}
		expectLogin("tap ll_flygift_secret", "tap btn_surpised_self");
		// Every guard stopped on the client: no like or addToCart request was recorded.
		assertTrue(device.server.requests.stream().noneMatch(r -> r.contains("a=like") || r.contains("a=addToCart")));
	}

	@Test
	public void withoutAnAddressNoOrderIsMade() throws Exception {
		// Logs in with a second number whose cart the next assertion requires to be empty, so the
		// checkout below holds only the newly added product.
		for (String line : new String[] {"tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13900000002", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap rl_main_mine_shopping_car"}) {
			device.exec(line);
		}
		assertTrue(device.screen().contains(device.top().getString(R.string.shopping_car_is_empty)));
		for (String line : new String[] {"back", "tap Home", "tap Ten birthday gifts that never fail", "scroll lv_news_detail",
				"tap btn_article_product_buy", "tap btn_add_to_shoppingcat", "tap Rose", "tap Small", "tap btn_choice_attr_confirm",
				"tap rl_shopping_car", "tap rl_all_select", "tap btn_statement", "tap rl_paytype_alipay", "tap btn_order_confirm_pay"}) {
			device.exec(line);
		}
		String screen = device.screen();
		assertTrue(screen, screen.contains("[toast] " + device.top().getString(R.string.please_write_address)));
		// Payment stops before the server: no orderCartSave request is recorded.
		assertTrue(device.server.requests.stream().noneMatch(r -> r.contains("a=orderCartSave")));
	}
}
