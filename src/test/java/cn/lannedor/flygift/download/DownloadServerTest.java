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

/** A2: OK in the update dialog downloads the server's APK and opens it, from the start and from Settings. */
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
	public void checkForUpdatesInSettingsOffersAndDownloadsIt() throws Exception {
		device.exec("tap Cancel");
		for (String line : new String[] {"tap Mine", "tap iv_head_right_icon", "tap rl_setting_update"}) {
			device.exec(line);
		}
		String offered = device.screen();
		assertTrue(offered, offered.contains("New in 1.1.0: faster gift finder and a new cart."));
		device.exec("tap OK");
		assertOpenedTheServersApk(device.screen());
	}
}
