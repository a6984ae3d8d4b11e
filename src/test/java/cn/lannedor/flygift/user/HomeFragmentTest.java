package cn.lannedor.flygift.user;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.lannedor.flygift.user.fragment.HomeFragment;

import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

	@Test
	public void categoriesThatComeAfterTheAppClosedAreDropped() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap Mine");
		// the categories are asked for again, as at a start, and the server holds its answer till the app is closed
		HomeFragment home = (HomeFragment) ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentByTag("Home");
		ReflectionHelpers.setField(home, "mCategoryList", null);
		synchronized (device.server.requests) {
			device.tap("Home", false);
			shadowOf(Looper.getMainLooper()).idle();
			// back closes the loading dialog, then twice more closes the app
			for (int i = 0; i < 3; i++) {
				device.back();
				shadowOf(Looper.getMainLooper()).idle();
			}
			ReflectionHelpers.callInstanceMethod(device, "follow");
		}
		assertTrue(device.top() == null);
		device.exec("wait");
		assertEquals(3, device.server.requests.stream().filter(r -> r.contains("a=articleCates")).count());
	}
}
