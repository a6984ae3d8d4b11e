/*
 * Opens an article from a subject page and checks that its first like asks for a login. After the
 * login, one like raises the count from 10 to 11, and a second tap changes neither the count nor
 * the number of likeArticle requests. Going back, the subject list and then the home list both
 * show 11. Reopening the article reads 11 again.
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

/** B7: liking an article counts once, and the lists that show it update their count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LikeArticleTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	/**
	 * The same login lines the other tests use, started here from the login page that the like tap
	 * opened.
	 */
	private void login() throws Exception {
		for (String line : new String[] {"tap tv_login_phone", "type et_login_phone 13800000001", "tap btn_login_code",
				"type et_login_code {sms}", "tap btn_register"}) {
			device.exec(line);
		}
	}

	/**
	 * Reads the like count as text, so it only works while NewsDetailActivity is on top.
	 */
	private String likes() {
		return String.valueOf(((android.widget.TextView) device.top().findViewById(R.id.tv_news_detail_like_num)).getText());
	}

	@Test
	public void likeNeedsALoginCountsOnceAndUpdatesTheLists() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap iv_main_page_subject2");
		device.exec("tap Ten birthday gifts that never fail");
		assertEquals("10", likes());
		device.exec("tap ll_news_detail_like");
		// Nobody is logged in yet, so the tap opens the login page instead of liking.
		assertEquals(LoginActivity.class, device.top().getClass());
		login();
		assertEquals(NewsDetailActivity.class, device.top().getClass());

		device.exec("tap ll_news_detail_like");
		assertEquals("11", likes());
		// The request count after the first like is the baseline that the second tap must leave
		// unchanged.
		long sent = device.server.requests.stream().filter(r -> r.contains("a=likeArticle")).count();
		device.exec("tap ll_news_detail_like");
		assertEquals("11", likes());
		assertEquals(sent, device.server.requests.stream().filter(r -> r.contains("a=likeArticle")).count());

		device.exec("back");
		String subject = device.screen();
		// Matches three lines of the screen text in a row: the title, the like icon, and the
		// indented count of 11.
		assertTrue(subject, subject.contains("Ten birthday gifts that never fail  #tv_news_item_title\n  [image #iv_news_item_like]\n  11"));
		device.exec("back");
		String home = device.screen();
		assertTrue(home, home.contains("Ten birthday gifts that never fail  #tv_news_item_title\n  [image #iv_news_item_like]\n  11"));

		// the server keeps it: the article opens liked with the new count
		device.exec("tap Ten birthday gifts that never fail");
		assertEquals("11", likes());
	}
}
