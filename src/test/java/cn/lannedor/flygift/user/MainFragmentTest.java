/*
 * Checks the home feed: four banner pages, subject tiles that carry SubjectInfo tags, recommended
 * articles paged 5 at a time up to 9, and a refresh that drops back to the first page and asks for
 * ads again. It also checks that the banner handler has a message queued while the page exists and
 * none after the app closes. articles and requests count list rows and logged requests.
 */
package cn.lannedor.flygift.user;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import cn.lannedor.flygift.bean.SubjectInfo;
import cn.lannedor.flygift.user.fragment.MainFragment;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** B2: the home feed: banner ads, four subject tiles, recommended articles, pull to refresh, load more. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MainFragmentTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	private int articles() {
		ListView list = (ListView) device.top().findViewById(R.id.lv_main_lastest_article);
		// The list's adapter wraps the real one with header and footer views, so the wrapped
		// adapter's count gives articles only.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private long requests(String part) {
		return device.server.requests.stream().filter(r -> r.contains(part)).count();
	}

	@Test
	public void feedShowsAdsSubjectsAndRecommendedArticlesPagedAndRefreshed() throws Exception {
		device.exec("tap Cancel");
		ViewPager banner = (ViewPager) device.top().findViewById(R.id.vp_main_page);
		assertEquals(4, banner.getAdapter().getCount());
		// Each tile's tag holds its SubjectInfo, and the names are read from there.
		assertEquals("Gifts for Her", ((SubjectInfo) device.top().findViewById(R.id.iv_main_page_subject1).getTag()).name);
		assertEquals("Handmade", ((SubjectInfo) device.top().findViewById(R.id.iv_main_page_subject4).getTag()).name);
		// the first page of the 9 recommended articles
		assertEquals(5, articles());
		String first = device.screen();
		assertTrue(first, first.contains("Ten birthday gifts that never fail"));

		device.exec("scroll lv_main_lastest_article");
		// Worked example: page 1 gives 5 of the 9 articles and page 2 adds the other 4, so 5 + 4 =
		// 9, with exactly one page=2 request.
		assertEquals(9, articles());
		assertEquals(1, requests("a=articleList&limit=5&cate_id=1&recommend=1&page=2"));
		// the next page joins below what is on screen: a second scroll reaches it
		device.exec("scroll lv_main_lastest_article");
		String end = device.screen();
		assertTrue(end, end.contains("Tea lovers' favourites"));

		long ads = requests("a=getAdList");
		// A refresh brings the list back to the first 5 articles, adds one getAdList request, and
		// must leave the spinner stopped.
		device.exec("refresh srl_main_page");
		assertEquals(5, articles());
		assertEquals(ads + 1, requests("a=getAdList"));
		assertFalse(((android.support.v4.widget.SwipeRefreshLayout) device.top().findViewById(R.id.srl_main_page)).isRefreshing());
	}

	@Test
	public void theBannerLoopRunsWhileItsPageIsThereAndEndsWhenTheAppCloses() throws Exception {
		// a far tab drops the home page (its fragment is destroyed); back on Home its banner loop runs again
		for (String line : new String[] {"tap Cancel", "tap Love", "tap Home"}) {
			device.exec(line);
		}
		Fragment home = ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentByTag("Home");
		// MainFragment is a child of the Home fragment, found by type; get() throws if it is not
		// there.
		Fragment page = home.getChildFragmentManager().getFragments().stream().filter(f -> f instanceof MainFragment).findFirst().get();
		// The private mHandler is read by reflection, and pending what-0 messages are the banner
		// loop.
		Handler loop = ReflectionHelpers.getField(page, "mHandler");
		assertTrue(loop.hasMessages(0));
		device.exec("back");
		// As in MainActivityTest, the first back warns and the second closes the app; after that
		// no loop message may remain.
		device.exec("back");
		assertFalse(loop.hasMessages(0));
	}
}
