/*
 * Logs in a test user, opens the address book and takes one address through add, edit, set as
 * default and delete. rows() reads the list after each step. The last steps reopen the screen to
 * check that the list comes back as it was left.
 */
package cn.lannedor.flygift.user;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** E7: the address book: list, add with the region picker, edit, set the default, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddressManagerActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		// Closes the start dialog, signs in by phone with a code and opens the address screen from
		// Mine.
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap rl_main_mine_send_address"}) {
			device.exec(line);
		}
	}

	/** The consignee of each row, with a "*" for the default one (its mark cannot be tapped). */
	private String rows() {
		// Only the rows the ListView has laid out are read, because getChildCount counts views,
		// not adapter items.
		ListView list = (ListView) device.top().findViewById(R.id.lv_address_list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			String name = String.valueOf(((TextView) row.findViewById(R.id.tv_address_item_name_an_phone)).getText());
			// The name is the text before two spaces and a parenthesis. A row without them makes
			// substring throw, since indexOf gives -1.
			rows.append(name.substring(0, name.indexOf("  ("))).append(row.findViewById(R.id.iv_address_item_choice).isEnabled() ? "" : "*")
					.append(';');
		}
		return rows.toString();
	}

	@Test
	public void addEditSetDefaultAndDelete() throws Exception {
		assertEquals(AddressManagerActivity.class, device.top().getClass());
		assertEquals("Lily Chen*;Tom Chen;", rows());

		device.exec("tap tv_actionbar_right");
		device.exec("type et_edit_address_name Ann Lee");
		device.exec("type et_edit_address_phone 13700000003");
		device.exec("type et_edit_address_detail 12 West Lake Road");
		device.exec("tap tv_edit_address_area");
		assertEquals(LocationActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("广东省  #tv_area_item_name"));
		// Three taps pick province, city and district in turn. The area field then shows them in
		// parentheses, joined with hyphens.
		device.exec("tap 浙江省");
		device.exec("tap 杭州市");
		device.exec("tap 西湖区");
		assertTrue(device.screen().contains("(浙江省-杭州市-西湖区)  #tv_edit_address_area"));
		device.exec("tap tv_actionbar_right");
		assertEquals(AddressManagerActivity.class, device.top().getClass());
		assertEquals("Lily Chen*;Tom Chen;Ann Lee;", rows());
		// The new row shows the three region names run together, followed by the street.
		assertTrue(device.screen().contains("浙江省杭州市西湖区12 West Lake Road"));

		// the first mark that can be tapped is Tom's
		device.exec("tap iv_address_item_choice");
		assertEquals("Lily Chen;Tom Chen*;Ann Lee;", rows());

		// Edit and delete act on the first row's controls, which belong to the former default.
		device.exec("tap ll_address_edit");
		assertEquals(EditAddressActivity.class, device.top().getClass());
		device.exec("type et_edit_address_name Lily Wang");
		device.exec("tap tv_actionbar_right");
		assertEquals("Lily Wang;Tom Chen*;Ann Lee;", rows());

		device.exec("tap ll_address_delete");
		assertEquals("Tom Chen*;Ann Lee;", rows());

		// what the server keeps: the same list when the screen opens again
		device.exec("back");
		device.exec("tap rl_main_mine_send_address");
		assertEquals("Tom Chen*;Ann Lee;", rows());
		String screen = device.screen();
		// The deleted row's name appears nowhere on the reopened screen.
		assertFalse(screen, screen.contains("Lily"));
	}
}
