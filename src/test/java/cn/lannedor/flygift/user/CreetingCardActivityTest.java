/*
 * Tests the greeting card screen reached after paying for a gift. Setup logs in, finds a gift
 * through the filter and surprise flow, enters an address, picks Alipay and pays with
 * PayTask.testPaid set; the After method clears that static flag so it does not carry into later
 * tests. The test leaves a message and a voice recording, checks that the recorder lets go on each
 * way of closing it, and that the recording survives a pause. It also checks that the audio file
 * is uploaded under user_audio and that sending the card records the remark and audio name before
 * the share choice.
 */
package cn.lannedor.flygift.user;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** C9: the greeting card of a paid gift gets a message and a recording, is saved and sent through QQ. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CreetingCardActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap Home", "tap Ten birthday gifts that never fail", "scroll lv_news_detail", "tap btn_news_detail_flygift",
				"tap ll_flygift_filter", "tap Her", "tap Birthday", "tap Under 100",
				"tap ll_flygift_secret", "tap btn_surpised_firend", "tap ll_order_confirm_address",
				"type et_edit_address_name Anna Wang", "type et_edit_address_detail 5 Lake Road", "tap tv_edit_address_area",
				"tap 上海市", "tap 上海市", "tap 徐汇区", "type et_edit_address_phone 13900000003", "tap tv_actionbar_right",
				"tap rl_paytype_alipay"}) {
			device.exec(line);
		}
		// testPaid is static on PayTask, so it is set only here, just before the pay tap, and
		// reset in unpaid().
		com.alipay.sdk.app.PayTask.testPaid = true;
		device.exec("tap btn_order_confirm_pay");
	}

	@After
	public void unpaid() {
		com.alipay.sdk.app.PayTask.testPaid = false;
	}

	@Test
	public void aMessageAndARecordingAreSavedWithTheOrderAndSent() throws Exception {
		assertEquals(CreetingCardActivity.class, device.top().getClass());
		device.exec("tap ll_open_remark");
		assertEquals(LeaveCommActivity.class, device.top().getClass());
		device.exec("type et_leave_commonts Happy birthday, Anna!");
		// a tap on the dim background, or back, closes the recorder and frees the microphone
		device.exec("tap ll_leave_commonts_begin");
		RecordDialog record = (RecordDialog) ShadowDialog.getLatestDialog();
		((ViewGroup) record.findViewById(android.R.id.content)).getChildAt(0).performClick();
		// mRecorder, read by reflection, must be null once the dialog closes, showing the recorder
		// was released.
		assertNull(ReflectionHelpers.getField(record.getSoundMeter(), "mRecorder"));
		device.exec("tap iv_leave_commonts_media_close");
		device.exec("tap ll_leave_commonts_begin");
		// (the device's back goes to the gift finder's dialog, still shown under this screen)
		record.onBackPressed();
		assertNull(ReflectionHelpers.getField(record.getSoundMeter(), "mRecorder"));
		device.exec("tap iv_leave_commonts_media_close");
		device.exec("tap ll_leave_commonts_begin");
		device.exec("tap btn_record_stop");
		assertTrue(device.screen().contains("#iv_leave_commonts_media"));
		// away from the app and back: the recording still plays
		Activity leave = device.top();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(leave);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(leave);
		device.exec("wait");
		device.exec("tap iv_leave_commonts_media");
		ImageView play = leave.findViewById(R.id.iv_leave_commonts_media);
		// After the tap, the icon's drawable must be a GradientDrawable of rectangle shape, the
		// state the test takes as playing.
		assertEquals(GradientDrawable.RECTANGLE, ((GradientDrawable) play.getDrawable()).getShape());
		device.exec("tap " + device.top().getString(R.string.confirm));
		assertEquals(CreetingCardActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("Happy birthday, Anna!"));
		String upload = device.server.requests.stream().filter(r -> r.startsWith("PUT ")).findFirst().get();
		// The request line reads "PUT host/path". The second space-separated token, cut from its
		// first "/", gives the object key, whose last segment is the audio name that setRemark
		// must carry.
		String key = upload.split(" ")[1].substring(upload.split(" ")[1].indexOf('/'));
		assertTrue(upload, upload.contains("app-upload-bucket.oss-cn-hangzhou.aliyuncs.com/data/upload/user_audio/"));
		assertNotNull(device.server.file("app-upload-bucket.oss-cn-hangzhou.aliyuncs.com", key));
		device.exec("tap ll_creeting_send");
		String remark = device.server.requests.stream().filter(r -> r.contains("a=setRemark")).findFirst().get();
		// The remark is form-encoded, so spaces become "+" and the comma and exclamation mark
		// become %2C and %21.
		assertTrue(remark, remark.contains("remark=Happy+birthday%2C+Anna%21")
				&& remark.contains("audio=" + key.substring(key.lastIndexOf('/') + 1)));
		assertTrue(device.screen().contains(device.top().getString(R.string.send_type_title)));
		device.exec("tap QQ");
		// QQ's stand-in cancels the share, which closes the card
		assertTrue(device.top() != null && device.top().getClass() != CreetingCardActivity.class);
	}
}
