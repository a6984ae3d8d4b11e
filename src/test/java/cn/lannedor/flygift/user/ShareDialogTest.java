/*
 * Opens an article, a product and a channel, and shares each through the share dialog. shareTo
 * checks that all four targets are listed, taps one, and checks that the dialog closed. The cancel
 * then shows by target: WeChat and Moments toast errcode_cancel, while QQ and QZone add one "qq
 * cancel" log under the flygift tag. The sharing screen stays on top afterwards.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B9: sharing an article, a product or a channel to WeChat, moments, QQ or QZone (the stand-ins: the user cancels). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShareDialogTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	/** What the app's QQ listener (BaseUiListener) does with a cancel: it logs it. */
	private static long qqCancels() {
		// Counts log entries under the tag, so shareTo can compare the count taken before a tap
		// with the count after it.
		return ShadowLog.getLogsForTag("flygift").stream().filter(log -> "qq cancel".equals(log.msg)).count();
	}

	private void shareTo(String target) throws Exception {
		device.exec("tap Share");
		String dialog = device.screen();
		assertTrue(dialog, dialog.contains("-- window --") && dialog.contains("WeChat") && dialog.contains("Moments")
				&& dialog.contains("QQ") && dialog.contains("QZone"));
		// Taken before the tap, so exactly one new cancel is required whatever earlier shares
		// logged.
		long cancels = qqCancels();
		device.exec("tap " + target);
		String after = device.screen();
		// QZone gone from the screen shows that the dialog closed.
		assertFalse(after, after.contains("QZone"));
		if (target.equals("ll_share_weixin") || target.equals("ll_share_quan")) {
			// WeChat hands the user's cancel back through the app's WXEntryActivity, which toasts it
			assertTrue(after, after.contains("[toast] " + device.top().getString(R.string.errcode_cancel)));
		} else {
			assertEquals(cancels + 1, qqCancels());
		}
	}

	@Test
	public void articleProductAndChannelOfferTheFourTargets() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap Ten birthday gifts that never fail");
		shareTo("ll_share_weixin");
		shareTo("ll_share_quan");
		shareTo("ll_share_qq");
		shareTo("ll_share_qzone");
		assertEquals(NewsDetailActivity.class, device.top().getClass());
		device.exec("back");

		device.exec("page vp_main_page 2");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		shareTo("ll_share_qq");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		device.exec("back");

		device.exec("tap Channel");
		device.exec("tap Gift Talk");
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
		shareTo("ll_share_weixin");
		assertEquals(ChannelDetailActivity.class, device.top().getClass());
	}
}
