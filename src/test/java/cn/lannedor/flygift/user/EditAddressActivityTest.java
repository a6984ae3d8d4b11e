/*
 * Drives the new-address form of a logged-in user through four incomplete saves, filling one more
 * field before each one. After every save it checks that a toast names what is still missing and
 * that the form stays open. At the end it checks that the server logged no addAddress request.
 * saveAndExpect does the save and both checks for every step.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** E7's checks: an address without a name, an address or a valid phone toasts and is not sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EditAddressActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		// The lines run in order through one login. The last tap, on the action bar's right text,
		// leads to the form that saveAndExpect expects to find on top.
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap rl_main_mine_send_address", "tap tv_actionbar_right"}) {
			device.exec(line);
		}
	}

	/**
	 * Taps save and requires both the expected toast and EditAddressActivity still on top, so a
	 * save that wrongly went through and closed the form fails here.
	 */
	private void saveAndExpect(String toast) throws Exception {
		device.exec("tap tv_actionbar_right");
		String screen = device.screen();
		// The whole screen text is the failure message, so a miss shows what was actually
		// displayed.
		assertTrue(screen, screen.contains("[toast] " + toast));
		assertEquals(EditAddressActivity.class, device.top().getClass());
	}

	@Test
	public void incompleteFormsToastAndSendNothing() throws Exception {
		saveAndExpect(device.top().getString(R.string.error_no_consignee));
		device.exec("type et_edit_address_name Ann Lee");
		device.exec("type et_edit_address_detail 12 West Lake Road");
		// no region yet
		saveAndExpect(device.top().getString(R.string.error_no_address));
		device.exec("tap tv_edit_address_area");
		device.exec("tap 上海市");
		device.exec("tap 上海市");
		device.exec("tap 徐汇区");
		saveAndExpect(device.top().getString(R.string.error_no_phone));
		device.exec("type et_edit_address_phone 123");
		saveAndExpect(device.top().getString(R.string.error_no_phone));
		// This one check covers all four saves: any of them that had sent a request would appear
		// in the server's log.
		assertFalse(device.server.requests.stream().anyMatch(r -> r.contains("a=addAddress")));
	}
}
