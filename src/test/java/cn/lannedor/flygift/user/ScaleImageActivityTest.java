/*
 * Logs in, opens a user's timeline and taps a post's picture, which opens the full-screen viewer
 * with two picture paths in its "_data" extra. A screenshot into a temporary file checks that the
 * viewer draws. A long press then offers saving, and the test requires a toast naming FileUtil's
 * image folder and exactly one non-empty .jpg in it.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lannedor.tools.FileUtil;

import java.io.File;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** F8: a post's pictures full screen with their page dots, one saved with a long press. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScaleImageActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"tap Messages", "tap Timeline", "tap Tom"}) {
			device.exec(line);
		}
	}

	@Test
	public void longPressSavesThePictureIntoTheImageFolder() throws Exception {
		device.exec("tap iv_msg_item_img");
		assertEquals(ScaleImageActivity.class, device.top().getClass());
		assertEquals(2, device.top().getIntent().getStringArrayListExtra("_data").size());
		// drawn with its page dots
		File shot = File.createTempFile("viewer", ".png");
		// The screenshot only has to be non-empty, and deleteOnExit removes the file when the JVM
		// ends.
		shot.deleteOnExit();
		device.exec("shot " + shot);
		assertTrue(shot.length() > 0);
		device.exec("longtap vp_big_imgs");
		assertTrue(device.screen().contains("Save picture"));
		device.exec("tap Save picture");
		String dir = FileUtil.getInstance().getImagePath();
		assertTrue(device.screen().contains("[toast] " + device.top().getString(R.string.save_img_success) + "(" + dir + ")"));
		File[] saved = new File(dir).listFiles((d, name) -> name.endsWith(".jpg"));
		// Exactly one .jpg means the single save wrote one file into that folder.
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
	}
}
