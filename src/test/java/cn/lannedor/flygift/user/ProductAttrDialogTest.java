/*
 * Checks the option dialog opened from a product's add-to-cart button after a phone login. The
 * first test opens a product from an article and has its first choice of options refused with a
 * toast. It then picks other options, raises the quantity, and checks the addToCart request, the
 * cart badge and total, and the cart rows. The second test opens a product from a pushed message
 * whose option list is empty and adds it by quantity alone.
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

/** C6: options and quantity go into the cart; a group left unchosen (or a sold-out choice) is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ProductAttrDialogTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void chosenOptionsAndQuantityAreAddedToTheCart() throws Exception {
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register", "tap Home",
				"tap Ten birthday gifts that never fail", "scroll lv_news_detail", "tap btn_article_product_buy",
				"tap btn_add_to_shoppingcat", "tap Vanilla", "tap Small", "tap btn_choice_attr_confirm"}) {
			device.exec(line);
		}
		String refused = device.screen();
		// The refusal happens before any request: the toast shows and no addToCart call reaches
		// the server.
		assertTrue(refused, refused.contains("[toast] " + device.top().getString(R.string.please_choice_attr)));
		assertTrue(device.server.requests.stream().noneMatch(r -> r.contains("a=addToCart")));
		// iv_add raises the quantity from 1 to 2, which the request then sends as number=2.
		for (String line : new String[] {"tap Lavender", "tap Large", "tap iv_add", "tap btn_choice_attr_confirm"}) {
			device.exec(line);
		}
		String added = device.screen();
		// The badge counts what the cart already held, going from 3 to 5 after adding 2.
		assertTrue(added, added.contains("5  #tv_shoppingcar_product_num") && added.contains("¥364.00  #tv_shoppingcar_price"));
		String request = device.server.requests.stream().filter(r -> r.contains("a=addToCart")).findFirst().get();
		// attrid joins the ids of the two chosen options, one from each group, with an underscore.
		assertTrue(request, request.contains("attrid=100112_100122") && request.contains("number=2"));
		device.exec("tap rl_shopping_car");
		assertEquals(ShoppingCarActivity.class, device.top().getClass());
		String cart = device.screen();
		// The cart lists the newly added line next to the line it already held.
		assertTrue(cart, cart.contains("Scent: Lavender, Size: Large") && cart.contains("Scent: Rose, Size: Small"));
	}

	@Test
	public void aProductWithAnEmptyOptionListIsAddedByQuantity() throws Exception {
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"push {\"title\":\"Pens\",\"description\":\"A pen for him\",\"messageType\":2,\"content\":{\"uuid\":\"p1010\"}}",
				"tap A pen for him", "tap btn_add_to_shoppingcat", "tap btn_choice_attr_confirm"}) {
			device.exec(line);
		}
		// The badge goes from 3 to 4 after adding a single item.
		assertTrue(device.screen().contains("4  #tv_shoppingcar_product_num"));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=addToCart") && r.contains("uuid=p1010")));
	}
}
