package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.bean.HistoryMsg;

import com.activeandroid.query.Select;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** F2: the user's timeline conversations (times/contacts, then times/newMsgs), each with its latest post; a guest is sent to log in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CircleMsgActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	@Test
	public void loggedOutTheTimelineAsksForALoginThenShowsTheLatestPostUnderTheRemark() throws Exception {
		device.exec("tap Mine");
		device.exec("tap Messages");
		assertEquals(LoginActivity.class, device.top().getClass());
		assertEquals(-1, indexOf("a=contacts"));
		for (String line : new String[] {"tap tv_login_phone", "type et_login_phone 13800000001", "tap btn_login_code",
				"type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
		device.exec("tap Messages");
		// an earlier visit stored Tom's conversation when Lily's own post was its latest
		HistoryMsg seen = new HistoryMsg();
		seen.tid = "101";
		seen.rid = "1";
		seen.uid = "1";
		seen.create_at = "1760600000";
		seen.isnew = "0";
		seen.save();
		device.exec("tap Timeline");
		String list = device.screen();
		// user 1's three conversations: Tom's gift is the latest there, Wang Fang shows as the remark "Mum"
		assertTrue(list, list.contains("[list #lv_msg_list: 3 rows]") && list.contains("Tom sent you a gift")
				&& list.contains("Mum") && list.contains("Come home for dinner on Sunday.") && list.contains("Happy birthday, Anna!"));
		assertFalse(list, list.contains("王芳") || list.contains("Hello from Tom to Wang."));
		// Tom's gift came after that copy: the conversation is new
		assertEquals("1", new Select().from(HistoryMsg.class).where("tid=?", "101").<HistoryMsg>executeSingle().isnew);
		int contacts = indexOf("a=contacts");
		assertTrue(contacts >= 0 && indexOf("a=newMsgs") > contacts);
		// a refresh just after a remark change asks for no new posts, and its spinner stops
		cn.lannedor.flygift.app.BaseActivity.last_edit_mask = System.currentTimeMillis();
		device.exec("refresh srl_msg");
		assertFalse(((android.support.v4.widget.SwipeRefreshLayout) device.top().findViewById(R.id.srl_msg)).isRefreshing());
		device.exec("tap Come home for dinner on Sunday.");
		assertEquals(CircleActivity.class, device.top().getClass());
		assertEquals("102", device.top().getIntent().getStringExtra("circle:tid"));
	}

	private int indexOf(String call) {
		synchronized (device.server.requests) {
			for (int i = 0; i < device.server.requests.size(); i++) {
				if (device.server.requests.get(i).contains(call)) {
					return i;
				}
			}
		}
		return -1;
	}
}
