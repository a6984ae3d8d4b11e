/*
 * Checks the received-gifts list after a phone login. It covers which orders appear and how the
 * sender is labelled, and that the logistics button loads a courier-tracking URL in the screen's
 * WebView. Confirming receipt must send a confirmOrder request, drop the order's action buttons,
 * and keep them gone when the list is opened again.
 */
package cn.lannedor.flygift.user;

import android.webkit.WebView;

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

/** C13: the gifts sent to user 1 (message center, "Gifts I received"), their logistics and signing for one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MyGiftActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void receivedGiftsShowTheSenderAndTheShippedOneIsSignedFor() throws Exception {
		// After login, the header's left icon opens the message center, and its gift row opens the
		// list.
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap iv_head_left_icon", "tap ll_msg_center_gift"}) {
			device.exec(line);
		}
		assertEquals(MyGiftActivity.class, device.top().getClass());
		String gifts = device.screen();
		// Wang Fang's gift shows under the remark Lily gave her
		assertTrue(gifts, gifts.contains("O20251010001") && gifts.contains("Tom") && gifts.contains("Mum")
				&& gifts.contains("Waiting for delivery") && gifts.contains("(Confirm receipt)"));
		// The other fixture order must stay off this list.
		assertFalse(gifts, gifts.contains("O20251008001"));
		device.exec("tap Logistics");
		// Logistics loads inside the top activity's WebView, so the shadow's last loaded URL shows
		// the courier code and tracking number the app put together.
		WebView web = (WebView) device.top().findViewById(R.id.mwv_user_ageen);
		assertEquals("http://shop.api.giftmall.example/api/kuaidi/get.php?code=sf&number=SF2233445566&showhtml=1",
				shadowOf(web).getLastLoadedUrl());
		device.exec("back");
		device.exec("tap Confirm receipt");
		String signed = device.screen();
		// Once signed for, the order shows neither its confirm button nor its logistics button.
		assertFalse(signed, signed.contains("(Confirm receipt)") || signed.contains("(Logistics)"));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("a=confirmOrder&uuid=O20251010001")));
		// Going up to the center and reopening the list checks that the signed state holds after a
		// reload.
		device.exec("up");
		device.exec("tap ll_msg_center_gift");
		assertFalse(device.screen().contains("(Confirm receipt)"));
	}
}
