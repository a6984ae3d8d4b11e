/*
 * Logs in, loads ten gallery pictures and opens the post composer from a user's timeline. One test
 * sets a location, picks five pictures in a chosen order, views and deletes one, and sends. It
 * then checks the decoded form, that each picture was uploaded in grid order, and that the new
 * post shows first. The other runs without a location and checks the failure toast, the
 * nine-picture cap and the discard dialog, which leaves no post sent.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

import android.widget.Adapter;
import android.widget.GridView;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** F4: a post with text, gallery pictures (one viewed and deleted), city and weather, uploaded and sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SendMsgActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		for (String line : new String[] {"tap Cancel", "tap Mine", "tap tv_main_mine_login", "tap tv_login_phone",
				"type et_login_phone 13800000001", "tap btn_login_code", "type et_login_code {sms}", "tap btn_register",
				"gallery 10"}) {
			device.exec(line);
		}
	}

	private void compose() throws Exception {
		for (String line : new String[] {"tap Messages", "tap Timeline", "tap Tom", "tap tv_actionbar_right"}) {
			device.exec(line);
		}
		assertEquals(SendMsgActivity.class, device.top().getClass());
	}

	/**
	 * Reads the recorded requests under the list's own monitor and returns the first sendTimes
	 * request, or null when nothing was posted.
	 */
	private String sent() {
		synchronized (device.server.requests) {
			return device.server.requests.stream().filter(r -> r.contains("a=sendTimes")).findFirst().orElse(null);
		}
	}

	@Test
	public void postWithPicturesAndWeatherIsUploadedAndShownFirst() throws Exception {
		device.exec("location 36.07 120.38 Qingdao");
		compose();
		assertTrue(device.screen().contains("Qingdao | Cloudy"));
		// the newest photo (IMG_0010) is cell 1, after the camera
		for (String line : new String[] {"type et_send_msg_content Sunny day at the beach", "tapitem gv_send_msg_select_img 0",
				"tapitem gv_gallery_images 3", "tapitem gv_gallery_images 1", "tapitem gv_gallery_images 5",
				"tapitem gv_gallery_images 2", "tapitem gv_gallery_images 4", "tap btn_gallery_comfire"}) {
			device.exec(line);
		}
		// Six rows are the five picked pictures plus the add cell.
		assertTrue(device.screen().contains("[list #gv_send_msg_select_img: 6 rows]"));
		// in the order they were picked
		Adapter picked = ((GridView) device.top().findViewById(R.id.gv_send_msg_select_img)).getAdapter();
		String names = "";
		// Only the first five cells are read, because the sixth is the add cell; getItem gives
		// each picture's file path.
		for (int i = 0; i < 5; i++) {
			names += new File((String) picked.getItem(i)).getName() + " ";
		}
		// Gallery cell 1 is the newest picture and each later cell is one older, so the taps 3, 1,
		// 5, 2, 4 give IMG_0008, IMG_0010, IMG_0006, IMG_0009 and IMG_0007.
		assertEquals("IMG_0008.png IMG_0010.png IMG_0006.png IMG_0009.png IMG_0007.png ", names);
		// the gallery closed the cursors that counted its pictures
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			// ShadowCloseGuard keeps an error for each resource released without being closed, and
			// none may come from GalleryActivity.getAblumList.
			assertFalse(Arrays.toString(open.getStackTrace()).contains("GalleryActivity.getAblumList"));
		}
		// Cell 1 is the second pick, IMG_0010; the viewer's right header action removes it, and
		// going up leaves five rows: four pictures and the add cell.
		device.exec("tapitem gv_send_msg_select_img 1");
		assertEquals(ScaleImageActivity.class, device.top().getClass());
		device.exec("tap tv_head_right_text");
		device.exec("up");
		assertTrue(device.screen().contains("[list #gv_send_msg_select_img: 5 rows]"));
		device.exec("tap tv_head_right_text");
		assertEquals(CircleActivity.class, device.top().getClass());
		// the pictures' JSON escapes its slashes
		String form = URLDecoder.decode(sent(), StandardCharsets.UTF_8).replace("\\/", "/");
		assertTrue(form, form.contains("tid=101") && form.contains("content=Sunny day at the beach")
				&& form.contains("positionstr=Qingdao") && form.contains("position=120.38,36.07") && form.contains("weather=Cloudy"));
		Pattern key = Pattern.compile("data/upload/timeline/[0-9a-fA-F]+\\.jpg");
		Matcher keys = key.matcher(form);
		String sentKeys = "";
		int uploads = 0;
		while (keys.find()) {
			// Each key in the form must exist as a stored file on the upload host, so only
			// uploaded pictures are counted.
			assertNotNull(keys.group(), device.server.file("feili-upload.oss-cn-qingdao-a.aliyuncs.com", "/" + keys.group()));
			sentKeys += keys.group() + " ";
			uploads++;
		}
		// Four keys: five picked pictures minus the one deleted.
		assertEquals(form, 4, uploads);
		// the pictures are posted in the order they were uploaded, the grid's
		String putKeys = "";
		// Collects each PUT's key in the order the requests were recorded; matching the form's key
		// order proves the post lists pictures in upload order.
		for (String put : device.server.requests.stream().filter(r -> r.startsWith("PUT ")).toArray(String[]::new)) {
			Matcher m = key.matcher(put);
			putKeys += m.find() ? m.group() + " " : "";
		}
		assertEquals(putKeys, sentKeys);
		String posts = device.screen();
		assertTrue(posts, posts.indexOf("Sunny day at the beach") >= 0
				&& posts.indexOf("Sunny day at the beach") < posts.indexOf("Tom sent you a gift"));
		// The new post's four-picture grid comes before the older gift post, so the grid belongs
		// to the new post.
		assertTrue(posts, posts.indexOf("[list #gv_circle_item_imgs: 4 rows]") < posts.indexOf("Tom sent you a gift"));
	}

	@Test
	public void noCityNoEmptyPostTenPicturesAtMostAndDiscardAsks() throws Exception {
		compose();
		// no location on the device
		assertTrue(device.screen().contains("[toast] " + device.top().getString(R.string.local_fail)));
		device.exec("tap tv_head_right_text");
		// Sending an empty post does nothing: the composer stays on top.
		assertEquals(SendMsgActivity.class, device.top().getClass());
		device.exec("tapitem gv_send_msg_select_img 0");
		// Confirm stays disabled until a picture is picked.
		assertFalse(device.top().findViewById(R.id.btn_gallery_comfire).isEnabled());
		// Ten taps exceed the cap: the tenth brings the max_choice_imgs toast and nine pictures
		// stay picked.
		for (int i = 1; i <= 10; i++) {
			device.exec("tapitem gv_gallery_images " + i);
		}
		assertTrue(device.screen().contains("[toast] " + device.top().getString(R.string.max_choice_imgs)));
		device.exec("tap btn_gallery_comfire");
		// nine pictures and no "add" cell
		assertTrue(device.screen().contains("[list #gv_send_msg_select_img: 9 rows]"));
		device.exec("back");
		// Back with picked pictures asks first; OK returns to the timeline and no sendTimes
		// request is recorded.
		assertTrue(device.screen().contains(device.top().getString(R.string.cacel_send_msg)));
		device.exec("tap OK");
		assertEquals(CircleActivity.class, device.top().getClass());
		assertEquals(null, sent());
	}
}
