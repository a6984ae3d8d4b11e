/*
 * Checks a category tab on the home page. Tapping it lists only the category's recommended
 * articles, and tapping one opens the detail screen with the article id as an extra. A category
 * with no articles shows the no_news string.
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

/** B5: a category's recommended articles; a category without any shows no_news. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NewsFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void categoryListsItsRecommendedArticlesAndOpensOne() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap Family");
		String family = device.screen();
		assertTrue(family, family.contains("A letter in a bottle") && family.contains("The perfect anniversary"));
		// not recommended
		assertFalse(family, family.contains("Gifts for grandparents"));
		device.exec("tap The perfect anniversary");
		assertEquals(NewsDetailActivity.class, device.top().getClass());
		// The article id arrives as a string under NewsDetailActivity.EXTRA_ID; 105 is the
		// fixture's id for this article.
		assertEquals("105", device.top().getIntent().getStringExtra(NewsDetailActivity.EXTRA_ID));
		// Back returns to the category tabs so that another category can be chosen.
		device.exec("back");

		device.exec("tap Wedding");
		String wedding = device.screen();
		// Comparing against the resource string keeps the check independent of the wording.
		assertTrue(wedding, wedding.contains(device.top().getString(R.string.no_news)));
	}
}
