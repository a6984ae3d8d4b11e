/*
 * Logs a user in by phone and SMS code through the Mine tab before each test, then walks the
 * message center reached from the Messages entry. The test checks the center's three entries and
 * the comment-replies list, which is loaded with the channel module's myComments call. It then
 * checks that a reply opens its channel and that the Timeline entry opens. Later steps rely on the
 * login from setup and on the back stack the taps build.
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

/** F1: the message center behind Mine's bell, and the replies to my channel comments that open the channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MsgCenterActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		// The script dismisses the opening dialog, registers the fixed phone number, and types the
		// {sms} token into the code field instead of a literal code.
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
	}

	@Test
	public void bellOpensTheCenterAndAReplyOpensItsChannel() throws Exception {
		device.exec("tap Messages");
		assertEquals(MsgCenterActivity.class, device.top().getClass());
		String center = device.screen();
		assertTrue(center, center.contains("Replies to my comments") && center.contains("Timeline") && center.contains("Gifts I received"));
		device.exec("tap Replies to my comments");
		assertEquals(MsgReviewActivity.class, device.top().getClass());
		String replies = device.screen();
		assertTrue(replies, replies.contains("That is lovely, Lily. Letters never get old.")
				&& replies.contains("A handwritten letter from my grandmother."));
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("m=channel&a=myComments")));
		device.exec("tap That is lovely, Lily. Letters never get old.");
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
		// The reply hands its channel id to the channel screen as a string extra under this key,
		// and the fixture reply belongs to channel 1.
		assertEquals("1", device.top().getIntent().getStringExtra("channel_datail_activity:id"));
		// Two backs leave the channel and then the replies list, so the next tap lands on the
		// center's Timeline entry.
		device.exec("back");
		device.exec("back");
		device.exec("tap Timeline");
		assertEquals(CircleMsgActivity.class, device.top().getClass());
	}
}
