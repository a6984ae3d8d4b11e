/*
 * Covers a channel's comments tab. It checks the count in the header, replies that quote the
 * comment they answer, the login step for a logged-out send, and that blank text never reaches the
 * server. It also covers posting, replying, deleting only one's own comment, and recovering from a
 * failed load. The sent helper counts logged requests whose query names a given action, so its
 * results for sendComment and deleteComment are totals since the test began.
 */
package cn.lannedor.flygift.user;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D6: a channel's comments: the list, a comment, a reply, deleting one's own. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChannelForumFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	private long sent(String call) {
		// Counts every matching request in the log, not only new ones, so a result of 0 means no
		// request of that action was made in this test.
		return device.server.requests.stream().filter(r -> r.contains("a=" + call)).count();
	}

	@Test
	public void postsRepliesAndDeletesOwnCommentsButSendsNoEmptyText() throws Exception {
		device.exec("tap Channel");
		device.exec("tap Gift Talk");
		device.exec("tap Comments");
		String list = device.screen();
		assertTrue(list, list.contains("Comments(4 comments)"));
		// a reply quotes the comment it answers
		assertTrue(list, list.contains("(That is lovely, Lily. Letters never get old.)  #tv_channel_forum_item_content\n"
				+ "Lily  #tv_channel_forum_item_reply_name"));

		// logged out, sending goes to the login
		device.exec("tap ibtn_review_send");
		assertEquals(LoginActivity.class, device.top().getClass());
		for (String line : new String[] {"tap tv_login_phone", "type et_login_phone 13800000001", "tap btn_login_code",
				"type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
		device.exec("tap Comments");

		// The first tap after returning sends with the box empty and the second with three spaces;
		// both must leave the sendComment count at zero.
		device.exec("tap ibtn_review_send");
		((android.widget.EditText) device.find("et_review_text")).setText("   ");
		device.exec("tap ibtn_review_send");
		assertEquals(0, sent("sendComment"));

		device.exec("type et_review_text Hello from Lily");
		device.exec("tap ibtn_review_send");
		String posted = device.screen();
		// The header count follows each post: 4 becomes 5 after this comment and 6 after the reply
		// below.
		assertTrue(posted, posted.contains("Comments(5 comments)") && posted.contains("(Hello from Lily)"));

		// Tapping an existing comment turns the next send into a reply to its author, which shows
		// as the "@" hint in the text box.
		device.exec("tap That is lovely, Lily. Letters never get old.");
		assertEquals("@Tom", String.valueOf(((android.widget.EditText) device.find("et_review_text")).getHint()));
		device.exec("type et_review_text Thanks Tom!");
		device.exec("tap ibtn_review_send");
		String replied = device.screen();
		assertTrue(replied, replied.contains("Comments(6 comments)")
				&& replied.contains("(Thanks Tom!)  #tv_channel_forum_item_content\nTom  #tv_channel_forum_item_reply_name"));

		// someone else's comment offers no delete
		device.exec("longtap My grandmother wrote me letters too!");
		// The delete prompt appears only on a long tap of the user's own comment. OK then sends
		// one deleteComment request and drops the count back to 5.
		assertFalse(device.screen().contains(device.top().getString(R.string.delete_channel_forum)));
		device.exec("longtap Hello from Lily");
		assertTrue(device.screen().contains(device.top().getString(R.string.delete_channel_forum)));
		device.exec("tap OK");
		String deleted = device.screen();
		assertTrue(deleted, deleted.contains("Comments(5 comments)"));
		assertFalse(deleted, deleted.contains("Hello from Lily"));
		assertEquals(1, sent("deleteComment"));
		// the deletion holds on the server
		device.exec("back");
		device.exec("tap Gift Talk");
		device.exec("tap Comments");
		assertFalse(device.screen().contains("Hello from Lily"));
	}

	@Test
	public void commentsTheServerRefusesShowTheErrorAndATapLoadsThemAgain() throws Exception {
		device.exec("tap Channel");
		// the server loses its channels for a while: it answers the comment list with "No such channel"
		JsonObject tables = ReflectionHelpers.getField(ReflectionHelpers.getField(device.server.api, "store"), "tables");
		JsonElement channels = tables.remove("channels");
		device.exec("tap Gift Talk");
		device.exec("tap Comments");
		String error = device.top().getString(R.string.load_error);
		assertTrue(device.screen().contains(error));
		tables.add("channels", channels);
		// Tapping the error text loads the list again, which must then show the four comments and
		// no error.
		device.exec("tap " + error);
		String list = device.screen();
		assertTrue(list, list.contains("Comments(4 comments)") && !list.contains(error));
	}
}
