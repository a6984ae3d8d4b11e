/*
 * Runs the subject list through failing and then recovering loads, and checks the rows shown and
 * the pages asked for. One test fails it by taking the test server down, the other by having it
 * answer a failure for the list endpoint. Both share failAndRetry and differ only in how failure
 * is switched on and which toast is expected.
 */
package cn.lannedor.flygift.tools;

import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.user.SubjectActivity;
import device.Device;

import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paging of the list screens' error paths, through the subject list (Home, "More"): 8 subjects, 5 a page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MultiplePageLoaderTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
	}

	private int rows() {
		// Unwraps a HeaderViewListAdapter so its header and footer rows are not counted. A list
		// with no adapter counts as 0.
		ListAdapter adapter = ((ListView) device.top().findViewById(R.id.lv_subject)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter == null ? 0 : adapter.getCount();
	}

	private long asked(String page) {
		// Counts the list requests for the given page, matching each recorded request by
		// substring.
		return device.server.requests.stream().filter(r -> r.contains("a=getSpecList") && r.contains("page=" + page)).count();
	}

	/** A first load and a load-more that fail (fail.accept(true)), each tried again once the server is back. */
	private void failAndRetry(Consumer<Boolean> fail, String toast) throws Exception {
		fail.accept(true);
		device.exec("tap tv_subject_more");
		String error = device.top().getString(R.string.load_error);
		assertTrue(device.screen().contains(error));
		fail.accept(false);
		device.exec("tap " + error);
		// Five rows means the first page, retried.
		assertEquals(5, rows());

		fail.accept(true);
		device.exec("scroll lv_subject");
		assertTrue(device.screen().contains("[toast] " + toast));
		assertEquals(5, rows());
		fail.accept(false);
		device.scroll("lv_subject");
		device.scroll("lv_subject"); // stopped again before the answer came
		device.waitIdle();
		// Eight subjects at five a page: the first page plus the three left on the second.
		assertEquals(8, rows());
		// No third page was asked for, so neither scroll fetched past the last page.
		assertEquals(0, asked("3"));
	}

	@Test
	public void aFailedFirstLoadOffersRetryAndAFailedLoadMoreAsksForTheSamePageAgain() throws Exception {
		failAndRetry(device.server::setDown, device.top().getString(R.string.network_error));
	}

	@Test
	public void aFailureAnswerIsHandledAsANetworkErrorIs() throws Exception {
		// Failure is turned on by naming the endpoint in api.failing and off with null. Here the
		// expected toast is fixed text, not a string resource.
		failAndRetry(f -> device.server.api.failing = f ? "Socketv2/getSpecList" : null, "Please try again later");
	}
}
