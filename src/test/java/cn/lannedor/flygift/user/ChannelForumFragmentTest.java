package cn.lannedor.flygift.user;

import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.bean.MsgCommentInfo;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** D6: a channel's comments: the list, a comment, a reply, deleting one's own; and replies reaching their addressee. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChannelForumFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	private void login(String phone) throws Exception {
		for (String line : new String[] {"tap Mine", "tap tv_main_mine_login", "tap tv_login_phone", "type et_login_phone " + phone,
				"tap btn_login_code", "type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
	}

	private void logout() throws Exception {
		for (String line : new String[] {"tap Mine", "tap iv_head_right_icon", "tap rl_setting_logout", "tap OK", "tap Home"}) {
			device.exec(line);
		}
	}

	private long sent(String call) {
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

		device.exec("tap ibtn_review_send");
		((android.widget.EditText) device.find("et_review_text")).setText("   ");
		device.exec("tap ibtn_review_send");
		assertEquals(0, sent("sendComment"));

		device.exec("type et_review_text Hello from Lily");
		device.exec("tap ibtn_review_send");
		String posted = device.screen();
		assertTrue(posted, posted.contains("Comments(5 comments)") && posted.contains("(Hello from Lily)"));

		device.exec("tap That is lovely, Lily. Letters never get old.");
		assertEquals("@Tom", String.valueOf(((android.widget.EditText) device.find("et_review_text")).getHint()));
		device.exec("type et_review_text Thanks Tom!");
		device.exec("tap ibtn_review_send");
		String replied = device.screen();
		assertTrue(replied, replied.contains("Comments(6 comments)")
				&& replied.contains("(Thanks Tom!)  #tv_channel_forum_item_content\nTom  #tv_channel_forum_item_reply_name"));

		// someone else's comment offers no delete
		device.exec("longtap My grandmother wrote me letters too!");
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
	public void aReplyIsItsAddresseesUnreadMessageUntilTheyOpenThatChannel() throws Exception {
		login("13900000002");
		device.exec("tap Channel");
		device.exec("tap Handmade Club");
		device.exec("tap Comments");
		device.exec("tap What could I knit for a newborn?");
		device.exec("type et_review_text A soft blanket.");
		device.exec("tap ibtn_review_send");
		device.exec("back");
		logout();
		login("13800000001");

		device.exec("tap iv_head_left_icon");
		assertEquals(View.VISIBLE, device.top().findViewById(R.id.v_msg_center_review_badge).getVisibility());
		device.exec("tap ll_msg_center_review");
		assertEquals("1", reply("A soft blanket.").read);
		assertEquals("1", reply("That is lovely, Lily. Letters never get old.").read);
		device.exec("tap A soft blanket.");
		assertTrue(device.screen().contains("Make it yourself"));
		device.exec("back");
		device.exec("back");
		device.exec("tap ll_msg_center_review");
		// opening Handmade Club read its reply; the other channels' replies stay unread
		assertEquals("0", reply("A soft blanket.").read);
		assertEquals("1", reply("That is lovely, Lily. Letters never get old.").read);
		assertEquals("1", reply("Chrysanthemums, easily two weeks.").read);
	}

	private MsgCommentInfo reply(String text) {
		ListView list = (ListView) device.top().findViewById(R.id.lv_msg);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			MsgCommentInfo info = (MsgCommentInfo) list.getAdapter().getItem(i);
			if (text.equals(info.info)) {
				return info;
			}
		}
		throw new AssertionError("No reply '" + text + "' in " + device.screen());
	}
}
