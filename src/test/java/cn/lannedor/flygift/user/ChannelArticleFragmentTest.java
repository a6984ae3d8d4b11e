/*
 * Checks the first tab of a channel's page. Opening a channel from the Channel tab must list only
 * that channel's articles, with a count in the header, fetched by an articleList request that
 * carries the channel's id. A tapped title must then open the article page. Each test starts a
 * fresh Device, dismisses the first dialog with Cancel and switches to the Channel tab.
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

/** D5: a channel's articles, in the first tab of its page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChannelArticleFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Channel");
	}

	@Test
	public void listsOnlyThisChannelsArticlesWithTheirCountAndOpensOne() throws Exception {
		device.exec("tap Gift Talk");
		String out = device.screen();
		assertTrue(out, out.contains("Articles(3 articles)"));
		assertTrue(out, out.contains("Gifts for new parents  #tv_channel_article_item_title")
				&& out.contains("Desk gadgets under 50  #tv_channel_article_item_title"));
		// an article of Flower Shop
		assertFalse(out, out.contains("Last-minute ideas"));
		// The request log is searched rather than indexed, so the check holds however many other
		// calls the page made first.
		assertTrue(device.server.requests.toString(), device.server.requests.stream()
				.anyMatch(r -> r.contains("a=articleList") && r.contains("channel_id=1")));

		device.exec("tap Gifts for new parents");
		assertEquals(NewsDetailActivity.class, device.top().getClass());
	}
}
