/*
 * Checks the product page reached from an article's buy button after a phone login. It covers the
 * title, price, like count, number of images and cart badge. It then covers liking and unliking
 * with their server requests, the share sheet, the cart shortcut, and the send-to-self button
 * opening order confirmation. A second test opens a product that is no longer sold from a pushed
 * message and checks that the page stays on top when the product is sent as a gift.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lannedor.widget.ViewPagerCompat;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C5: a product's page: its images, price and likes; like and unlike; share; the cart shortcut; send it as a gift. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ProductDetailActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void theProductIsShownLikedSharedAndLeadsToTheCart() throws Exception {
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap Home",
				"tap Ten birthday gifts that never fail", "scroll lv_news_detail", "tap btn_article_product_buy"}) {
			device.exec(line);
		}
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		String page = device.screen();
		assertTrue(page, page.contains("Rose Scented Candle") && page.contains("¥59.00") && page.contains("2 likes")
				&& page.contains("Like  #tv_product_detail_collect_status") && page.contains("3  #tv_shoppingcar_product_num"));
		// The image pager's adapter holds one page per product image, three for this product.
		assertEquals(3, ((ViewPagerCompat) device.top().findViewById(R.id.vp_product_imgs)).getAdapter().getCount());
		device.exec("tap ll_product_detail_collect");
		page = device.screen();
		// Liking raises the count by one and switches the label, and the second tap puts both
		// back.
		assertTrue(page, page.contains("3 likes") && page.contains("Liked  #tv_product_detail_collect_status"));
		device.exec("tap ll_product_detail_collect");
		page = device.screen();
		assertTrue(page, page.contains("2 likes") && page.contains("Like  #tv_product_detail_collect_status"));
		// In the server's request log, the product uuid follows the action after a space.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=like uuid=p1001")));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=unlike uuid=p1001")));
		device.exec("tap Share");
		// The share sheet offers Moments among its targets, and back closes it.
		assertTrue(device.screen().contains("Moments"));
		device.exec("back");
		device.exec("tap rl_shopping_car");
		assertEquals(ShoppingCarActivity.class, device.top().getClass());
		device.exec("back");
		// sending it as a gift opens the order for oneself: this product, to one's own default address
		device.exec("tap btn_send_gift_self");
		assertEquals(OrderConfirmActivity.class, device.top().getClass());
		String confirm = device.screen();
		// The order screen shows this product and its price, with the user's default address.
		assertTrue(confirm, confirm.contains("Rose Scented Candle  #tv_product_name") && confirm.contains("¥59.00  #tv_product_price")
				&& confirm.contains("Lily Chen"));
	}

	@Test
	public void aProductNoLongerSoldStaysOpenWhenSentAsAGift() throws Exception {
		for (String line : new String[] {"tap Cancel", "push {\"title\":\"Deals\",\"description\":\"A clock\",\"messageType\":2,"
				+ "\"content\":{\"uuid\":\"p0999\"}}", "tap A clock"}) {
			device.exec(line);
		}
		// A toast says the product is no longer sold as soon as the page opens.
		assertTrue(device.screen().contains("[toast] This product is no longer sold"));
		device.exec("tap btn_send_gift_self");
		// Sending it as a gift leaves the product page on top instead of opening order
		// confirmation.
		assertEquals(ProductDetailActivity.class, device.top().getClass());
	}
}
