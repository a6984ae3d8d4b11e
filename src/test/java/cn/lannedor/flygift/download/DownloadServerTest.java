package cn.lannedor.flygift.download;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.Device;

import static org.junit.Assert.assertTrue;

/** A2: OK in the start's update dialog downloads the server's APK with a progress notification and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DownloadServerTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	/** The screen tells of the file the app opened: it must be the server's update.apk, as downloaded. */
	private void assertOpenedTheServersApk(String screen) throws Exception {
		Matcher opened = Pattern.compile("android.intent.action.VIEW (file://[^\\s)]+)").matcher(screen);
		assertTrue(screen, opened.find() && opened.group(1).endsWith("/flygift-1.1.0.apk"));
		File apk = new File(Uri.parse(opened.group(1)).getPath());
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/update.apk")), Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void okInTheStartDialogDownloadsAndOpensTheUpdate() throws Exception {
		device.exec("tap OK");
		String screen = device.screen();
		// the progress notification's custom view, shown while it downloaded
		assertTrue(screen, screen.contains("[notification, gone] " + device.top().getString(cn.obnenor.fans.mall.R.string.new_update)));
		assertTrue(device.server.requests.toString(), device.server.requests.stream()
				.anyMatch(r -> r.startsWith("GET api.shop.example/download/flygift-1.1.0.apk")));
		assertOpenedTheServersApk(screen);
	}
}
