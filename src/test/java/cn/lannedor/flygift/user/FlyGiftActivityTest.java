/*
 * Opens the gift finder from an article's detail page and checks two outcomes. Answering all three
 * questions opens RecommandGiftActivity with the answers joined in its title, and a GET loadgoods
 * request carries their tags. When the tag request fails, the finder stays open with a retry
 * toast. Each test taps its own route because the second one must set up the failure before the
 * final tap.
 */
package cn.lannedor.flygift.user;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C1: the gift finder asks its questions one row after another and hands the answers' tags back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FlyGiftActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void answeringEveryQuestionGivesTheTagsToTheCardStack() throws Exception {
		for (String line : new String[] {"tap Cancel", "tap Ten birthday gifts that never fail", "scroll lv_news_detail",
				"tap btn_news_detail_flygift", "tap ll_flygift_filter"}) {
			device.exec(line);
		}
		assertEquals(FlyGiftActivity.class, device.top().getClass());
		String first = device.screen();
		// The first question and its choices must be on screen before anything is tapped.
		assertTrue(first, first.contains("Who is it for?") && first.contains("A child"));
		device.exec("tap Her");
		String second = device.screen();
		assertTrue(second, second.contains("What is the occasion?") && second.contains("Anniversary"));
		device.exec("tap Birthday");
		device.exec("tap Under 100");
		assertEquals(RecommandGiftActivity.class, device.top().getClass());
		// The three answers are joined with "·" in the order they were asked.
		assertTrue(device.screen().contains("Her·Birthday·Under 100"));
		assertTrue(device.server.requests.toString(), device.server.requests.stream()
				.anyMatch(r -> r.startsWith("GET ") && r.contains("a=loadgoods") && r.contains("tags=1|11|21")));
	}

	@Test
	public void questionsTheServerFailsToGiveAreToldOnScreen() throws Exception {
		for (String line : new String[] {"tap Cancel", "tap Ten birthday gifts that never fail", "scroll lv_news_detail",
				"tap btn_news_detail_flygift"}) {
			device.exec(line);
		}
		// failing names the API path to fail. It is set just before the tap that asks for the tags
		// and cleared right after, so no later request in this test fails.
		device.server.api.failing = "Gift/giftTagsV2";
		device.exec("tap ll_flygift_filter");
		device.server.api.failing = null;
		assertEquals(FlyGiftActivity.class, device.top().getClass());
		assertTrue(device.screen().contains("[toast] Please try again later"));
	}
}
