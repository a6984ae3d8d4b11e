/*
 * Drives the app to an article's comment screen and checks the order of the seeded comments by
 * where each name sits in the screen text. It then tries to send twice: once with empty text, and
 * once with text while logged out. After logging in, it sends, and checks that the new comment
 * leads the list both locally and when the server reloads it.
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

/** B8: an article's comments, the newest first, and posting one (empty text and logged out checked). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReviewActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void commentsListNewestFirstAndAPostedOneJoinsThem() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap Ten birthday gifts that never fail");
		device.exec("tap ll_news_detail_review");
		assertEquals(ReviewActivity.class, device.top().getClass());
		String list = device.screen();
		// indexOf > 0 requires the name to be present; comparing the two positions is what proves
		// that the newer comment is drawn above the older one.
		assertTrue(list, list.indexOf("Mia") > 0 && list.indexOf("Mia") < list.indexOf("Tom"));

		device.exec("tap ibtn_review_send");
		assertTrue(device.screen().contains("[toast] " + device.top().getString(R.string.review_no_null)));

		device.exec("type et_review_text Lovely ideas");
		device.exec("tap ibtn_review_send");
		// Sending while logged out opens login instead of posting, and the login script returns to
		// the comment screen with the text still there to send.
		assertEquals(LoginActivity.class, device.top().getClass());
		for (String line : new String[] {"tap tv_login_phone", "type et_login_phone 13800000001", "tap btn_login_code",
				"type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
		assertEquals(ReviewActivity.class, device.top().getClass());
		device.exec("tap ibtn_review_send");
		String posted = device.screen();
		assertTrue(posted, posted.contains("[toast] " + device.top().getString(R.string.send_review_success)));
		assertTrue(posted, posted.indexOf("Lily") > 0 && posted.indexOf("Lily") < posted.indexOf("Mia") && posted.contains("Lovely ideas"));

		// opened again, the comment comes from the server
		device.exec("back");
		device.exec("tap ll_news_detail_review");
		String again = device.screen();
		// Three rows means the two seeded comments plus the one just posted.
		assertTrue(again, again.contains("[list #lv_review: 3 rows]") && again.indexOf("Lovely ideas") < again.indexOf("Mia"));
	}
}
