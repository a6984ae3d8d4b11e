/*
 * Follows a background change that starts from a conversation's page: open the theme editor, pick
 * a gallery picture, crop it, confirm, and return to CircleActivity. The img key is read out of
 * the logged setTimesImg request. That key then ties together two checks: a file stored on the
 * upload host under it, and the URL the background view ends up holding.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.lannedor.widget.URLImageView;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** F5: a conversation's new background: a gallery picture, cropped, uploaded and set (times/setTimesImg). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EditThemeActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"gallery 3", "tap Messages", "tap Timeline", "tap Tom"}) {
			device.exec(line);
		}
	}

	@Test
	public void aCroppedGalleryPictureBecomesTheBackground() throws Exception {
		device.exec("tap iv_circle_bg");
		assertEquals(EditThemeActivity.class, device.top().getClass());
		device.exec("tap btn_edit_theme_change");
		device.exec("tapitem gv_gallery_images 1");
		// The crop intent is only noted on screen as leaving the app, and the crop command on the
		// next line supplies its result.
		assertTrue(device.screen().contains("(the app opens outside itself: com.android.camera.action.CROP"));
		device.exec("crop");
		device.exec("tap btn_edit_theme_confirm");
		assertEquals(CircleActivity.class, device.top().getClass());
		// orElse("") turns a missing request into an empty string, which then fails the tid check
		// with that empty string as the message.
		String set = device.server.requests.stream().filter(r -> r.contains("a=setTimesImg")).findFirst().orElse("");
		// tid=101 may sit in the middle of the query, followed by "&", or at its end, and the two
		// tests keep a longer id such as tid=1010 from matching.
		assertTrue(set, set.contains("tid=101&") || set.endsWith("tid=101"));
		// Worked example: in "a=setTimesImg&img=k7&tid=101", indexOf("img=")+4 lands on "k", and
		// split("&")[0] gives "k7".
		String key = set.substring(set.indexOf("img=") + 4).split("&")[0];
		// The file is looked up by the key with a leading slash, the same path the URL below is
		// built from.
		assertNotNull(key, device.server.file("example-upload.oss-cn-qingdao-a.aliyuncs.com", "/" + key));
		String url = "http://example-upload.oss-cn-qingdao-a.aliyuncs.com/" + key;
		// Reads the view's mUrl field directly, the URL the image view was given.
		assertEquals(url, ((URLImageView) device.top().findViewById(R.id.iv_circle_bg)).mUrl);
	}
}
