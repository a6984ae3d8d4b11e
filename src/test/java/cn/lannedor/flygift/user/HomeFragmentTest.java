package cn.lannedor.flygift.user;

import android.support.design.widget.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B1: the article categories as tabs on the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	@Test
	public void eachCategoryIsATabAndATabShowsItsArticles() throws Exception {
		device.exec("tap Cancel");
		TabLayout tabs = (TabLayout) device.top().findViewById(R.id.tabs);
		assertEquals(5, tabs.getTabCount());
		assertEquals("Home", String.valueOf(tabs.getTabAt(0).getText()));
		assertEquals("Wedding", String.valueOf(tabs.getTabAt(4).getText()));

		device.exec("tap Birthday");
		String birthday = device.screen();
		assertTrue(birthday, birthday.contains("How to pick flowers") && birthday.contains("Last-minute ideas"));
		// another category's article and the home header are not on this tab
		assertFalse(birthday, birthday.contains("Ten birthday gifts that never fail") || birthday.contains("tv_subject_more"));

		device.exec("tap Home");
		String home = device.screen();
		assertTrue(home, home.contains("tv_subject_more") && home.contains("Ten birthday gifts that never fail"));
	}
}
