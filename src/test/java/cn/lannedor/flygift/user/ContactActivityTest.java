/*
 * Tests the contacts screen reached from Timeline. It covers contacts grouped under letter headers
 * in A to Z order, editing a contact's remark through a setMask request, and adding, renaming and
 * deleting a contact's events. It also covers sorting within one initial, sorting events by date,
 * a second account seeing none of the first account's contacts, and the invite dialog. Setup logs
 * in the first account, opens Contacts and asserts that it arrived, so each test starts on that
 * screen.
 */
package cn.lannedor.flygift.user;

import android.app.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** F6: the contacts A to Z, a contact's remark (times/setMask) and its events; F7: inviting a friend. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ContactActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap Messages", "tap Timeline", "tap Contacts"}) {
			device.exec(line);
		}
		assertEquals(ContactActivity.class, device.top().getClass());
	}

	@Test
	public void contactsAToZWithRemarkAndEvents() throws Exception {
		String contacts = device.screen();
		// Headers and names are found by their first index in the screen text; the chain of
		// less-than checks fixes the order A, Anna, M, Mum, T, Tom.
		int a = contacts.indexOf("(A)");
		int m = contacts.indexOf("(M)");
		int t = contacts.indexOf("(T)");
		assertTrue(contacts, a >= 0 && a < contacts.indexOf("Anna") && contacts.indexOf("Anna") < m
				&& m < contacts.indexOf("Mum") && contacts.indexOf("Mum") < t && t < contacts.indexOf("Tom"));
		device.exec("tap Tom");
		assertEquals(ContactDetailActivity.class, device.top().getClass());
		device.exec("tap ll_contact_detail_remark");
		device.exec("type et_edit_mark Brother Tom");
		device.exec("tap tv_actionbar_right");
		String remark = device.server.requests.stream().filter(r -> r.contains("a=setMask")).findFirst().orElse("");
		// The decoded query may list uid and mask in either order, so the pattern accepts both
		// arrangements.
		assertTrue(remark, URLDecoder.decode(remark, StandardCharsets.UTF_8).matches(".*(uid=2&mask=Brother Tom|mask=Brother Tom&uid=2).*"));
		assertTrue(device.screen().contains("Brother Tom  #tv_contact_detail_remark"));

		device.exec("tap tv_contact_detail_add_event");
		device.exec("type et_edit_event_title Tom's birthday");
		device.exec("tap tv_actionbar_right");
		assertTrue(device.screen().contains("Tom's birthday  #tv_contact_event_item_title"));
		device.exec("tap Tom's birthday");
		device.exec("type et_edit_event_title Tom's big birthday");
		device.exec("tap tv_actionbar_right");
		String edited = device.screen();
		assertTrue(edited, edited.contains("[list #lv_contact_detail_events: 1 rows]") && edited.contains("Tom's big birthday"));
		device.exec("tap Tom's big birthday");
		device.exec("tap tv_edit_event_delete");
		// Cancel on the delete prompt must leave the event page open; only OK removes the event
		// and brings the list to 0 rows.
		device.exec("tap Cancel");
		assertEquals(EventActivity.class, device.top().getClass());
		device.exec("tap tv_edit_event_delete");
		device.exec("tap OK");
		assertTrue(device.screen().contains("[list #lv_contact_detail_events: 0 rows]"));
		device.exec("back");
		// the new remark files Tom under its own initial at once
		String filed = device.screen();
		// With the remark now starting with B, a B header must sit between Anna and the renamed
		// row, ahead of M. The T header must be gone, since no contact is left under it.
		int b = filed.indexOf("(B)");
		assertTrue(filed, b > filed.indexOf("Anna") && b < filed.indexOf("Brother Tom  #tv_contcats_item_name")
				&& filed.indexOf("Brother Tom") < filed.indexOf("(M)") && !filed.contains("(T)"));
	}

	@Test
	public void sameInitialSortsByLettersAndEventsByDate() throws Exception {
		// Renaming Tom to Anne puts two names under A; the regex checks that Anna lists before
		// Anne.
		for (String line : new String[] {"tap Tom", "tap ll_contact_detail_remark", "type et_edit_mark Anne", "tap tv_actionbar_right", "back"}) {
			device.exec(line);
		}
		String contacts = device.screen();
		assertTrue(contacts, contacts.matches("(?s).*Anna.*Anne.*"));
		// Anna's events (the other test counts Tom's)
		for (String line : new String[] {"tap Anna", "tap tv_contact_detail_add_event", "type et_edit_event_title Party", "tap tv_actionbar_right",
				"tap tv_contact_detail_add_event", "type et_edit_event_title Born", "tap tv_edit_event_time"}) {
			device.exec(line);
		}
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1950, 0, 1);
		device.exec("tap OK");
		device.exec("tap tv_actionbar_right");
		String events = device.screen();
		assertTrue(events, events.matches("(?s).*Born.*Party.*"));
	}

	@Test
	public void anotherUserWithoutContactsSeesNoneOfLilys() throws Exception {
		// The backs leave Contacts, then the settings logout and OK sign the first account out
		// before a different phone number registers.
		for (String line : new String[] {"back", "back", "back", "tap iv_head_right_icon", "tap rl_setting_logout", "tap OK",
				"tap tv_main_mine_login", "tap tv_login_phone", "type et_login_phone 13800000009", "tap btn_login_code",
				"type et_login_code {sms}", "tap btn_register", "tap Messages", "tap Timeline", "tap Contacts"}) {
			device.exec(line);
		}
		assertEquals(ContactActivity.class, device.top().getClass());
		String contacts = device.screen();
		assertTrue(contacts, !contacts.contains("Anna") && !contacts.contains("Tom"));
	}

	@Test
	public void inviteOffersQqAndWeChatAndWeChatAnswersTheCancel() throws Exception {
		device.exec("tap Invite");
		// Invite sends an inviteTimes request and shows a dialog titled invite_title that offers
		// QQ and WeChat.
		assertTrue(device.server.requests.stream().anyMatch(r -> r.contains("m=times&a=inviteTimes")));
		String dialog = device.screen();
		assertTrue(dialog, dialog.contains(device.top().getString(R.string.invite_title)) && dialog.contains("QQ") && dialog.contains("WeChat"));
		device.exec("tap WeChat");
		// WeChat hands the user's cancel back through the app's WXEntryActivity
		String after = device.screen();
		assertTrue(after, after.contains("[toast] " + device.top().getString(R.string.errcode_cancel)));
		assertEquals(ContactActivity.class, device.top().getClass());
	}
}
