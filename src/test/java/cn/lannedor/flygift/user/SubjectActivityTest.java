/*
 * Opens a subject in two ways. The home tile shows the subject's articles and sends a clickSpec
 * report. The list behind "More" is scrolled until a subject with no articles appears, and that
 * subject shows the no_news message.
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

/** B4: subjects from a home tile or "More", a subject's articles, and the click report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SubjectActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void tileAndListOpenASubjectsArticles() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap iv_main_page_subject2");
		assertEquals(ArticleActivity.class, device.top().getClass());
		String him = device.screen();
		assertTrue(him, him.contains("Gifts for Him") && him.contains("Ten birthday gifts that never fail")
				&& him.contains("Small gifts, big smiles") && him.contains("Tea lovers' favourites"));
		// An article from another subject must not be listed.
		assertFalse(him, him.contains("The perfect anniversary"));
		// The exact recorded GET: tile 2 reports id=2.
		assertTrue(device.server.requests.contains("GET shop.api.example/index.php?m=Socketv2&a=clickSpec&id=2"));
		device.exec("tap Small gifts, big smiles");
		assertEquals(NewsDetailActivity.class, device.top().getClass());
		device.exec("back");
		device.exec("back");

		device.exec("tap tv_subject_more");
		assertEquals(SubjectActivity.class, device.top().getClass());
		String subjects = device.screen();
		// Green Gifts is not in the first screenful; the two scrolls bring it into the list.
		assertTrue(subjects, subjects.contains("Gifts for Her") && !subjects.contains("Green Gifts"));
		device.exec("scroll lv_subject");
		device.exec("scroll lv_subject");
		device.exec("tap Green Gifts");
		assertEquals(ArticleActivity.class, device.top().getClass());
		String empty = device.screen();
		assertTrue(empty, empty.contains("Green Gifts") && empty.contains(device.top().getString(R.string.no_news)));
	}
}
