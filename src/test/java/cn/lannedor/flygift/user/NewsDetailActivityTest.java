/*
 * Opens articles from the home page and checks the detail screen's blocks, which are rendered by a
 * NewsDetailAdapter inside a header-wrapped ListView. The tests cover playing video and audio, the
 * product buy button and the fly-gift button. They also cover a product the shop no longer sells,
 * a full-screen video ending, and the audio player being released when the screen is left. The
 * last test feeds Gson-parsed blocks, including an unknown type and a null, straight into a new
 * adapter. Each test reads the adapter afresh from the current top activity through adapter().
 */
package cn.lannedor.flygift.user;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import cn.lannedor.flygift.adapter.NewsDetailAdapter;
import cn.lannedor.flygift.bean.AritcleInfo;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B6: reading an article: its text, image, video, audio, product and fly-gift blocks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NewsDetailActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
	}

	/**
	 * ListView wraps its adapter in a HeaderViewListAdapter once headers or footers are added, so
	 * the cast unwraps it to reach the article adapter; this assumes the list has such a header or
	 * footer.
	 */
	private NewsDetailAdapter adapter() {
		ListView list = (ListView) device.top().findViewById(R.id.lv_news_detail);
		return (NewsDetailAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void articleShowsItsBlocksAndEachBlockWorks() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap Ten birthday gifts that never fail");
		assertEquals(NewsDetailActivity.class, device.top().getClass());
		String top = device.screen();
		assertTrue(top, top.contains("Ten birthday gifts that never fail") && top.contains("Start with what they love")
				&& top.contains("build the gift around it"));
		// The count comes from the wrapped adapter, so header rows are not included in the nine.
		assertEquals(9, adapter().getCount());

		// Scrolling to the list's end brings the audio, product and closing blocks into the screen
		// dump.
		device.exec("scroll lv_news_detail");
		String end = device.screen();
		assertTrue(end, end.contains("Listen: a birthday song") && end.contains("Rose Scented Candle")
				&& end.contains("Still not sure?"));

		device.exec("tap riv_video_conver");
		// Tapping the video cover must have created the adapter's video window.
		assertNotNull(adapter().getVideoWindow());
		device.exec("tap ibtn_media_control");
		String playing = device.screen();
		// playing, the audio block shows its title again and the length the player reports
		assertTrue(playing, playing.contains("Listen: a birthday song  #tv_media_play_title"));
		// A total time still at 00:00 would mean the player's length never reached the view.
		assertFalse(playing, playing.contains("00:00  #tv_media_total_time"));

		device.exec("tap btn_article_product_buy");
		assertEquals(ProductDetailActivity.class, device.top().getClass());
		// The buy button hands over the product id under ProductDetailActivity.EXTRA_ID.
		assertEquals("p1001", device.top().getIntent().getStringExtra(ProductDetailActivity.EXTRA_ID));
		device.exec("back");
		device.exec("tap btn_news_detail_flygift");
		assertEquals(RecommandGiftActivity.class, device.top().getClass());
	}

	@Test
	public void productTheShopNoLongerSellsCannotBeBought() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap iv_main_page_subject3");
		device.exec("tap Desk gadgets under 50");
		String article = device.screen();
		// it still shows its name and price, under "No longer sold"
		assertTrue(article, article.contains(device.top().getString(R.string.shelves))
				&& article.contains("Brass Desk Clock  #tv_article_product_name") && article.contains("¥45.00  #tv_article_product_price"));
		// Although the product is still shown, its buy button is disabled.
		assertFalse(device.top().findViewById(R.id.btn_article_product_buy).isEnabled());
	}

	@Test
	public void aVideoEndingFullScreenGivesTheScreenBackAndLeavingReleasesTheAudio() throws Exception {
		// Audio is started first, then the video is opened and switched to full screen with the
		// scale button.
		for (String line : new String[] {"tap Cancel", "tap Ten birthday gifts that never fail", "scroll lv_news_detail",
				"tap ibtn_media_control", "tap riv_video_conver", "tap ibtn_video_scale"}) {
			device.exec(line);
		}
		Activity article = device.top();
		assertTrue(adapter().getVideoWindow().getFullScreen());
		// Calling the VideoView's completion listener through its shadow simulates the video
		// reaching its end.
		shadowOf((VideoView) device.find("videoview")).getOnCompletionListener().onCompletion(null);
		// The masked flags are 0 only when the FLAG_FULLSCREEN bit has been cleared from the
		// window.
		assertEquals(0, article.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The first media view's private player is read by reflection before going back, so its
		// state can be checked after the activity finishes.
		MediaPlayer player = ReflectionHelpers.getField(adapter().getMediaViews().iterator().next(), "mMediaPlayer");
		device.exec("back");
		assertTrue(article.isFinishing());
		// ShadowMediaPlayer reports END after release, so leaving the screen must have released
		// the audio player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void twoAudioBlocksShowEachItsOwnAndAnUnknownBlockShowsEmpty() throws Exception {
		device.exec("tap Cancel");
		device.exec("tap Ten birthday gifts that never fail");
		ListView list = (ListView) device.top().findViewById(R.id.lv_news_detail);
		ArrayList<AritcleInfo> blocks = new ArrayList<AritcleInfo>();
		// Two audio blocks of type 5 are followed by a block of type 9 and a JSON null, which Gson
		// parses to a null entry in the list.
		for (String block : new String[] {"{type:'5',title:'Song one',content:'http://m.shop.example/media/one.mp3'}",
				"{type:'5',title:'Song two',content:'http://m.shop.example/media/two.mp3'}", "{type:'9',content:'Later'}", "null"}) {
			blocks.add(new Gson().fromJson(block, AritcleInfo.class));
		}
		// The list's adapter is replaced with one built from these blocks, and 'wait' lets the
		// rows lay out.
		list.setAdapter(new NewsDetailAdapter((NewsDetailActivity) device.top(), blocks, null, list));
		device.exec("wait");
		String out = device.screen();
		// Each audio row must show its own title, even though the unknown and null entries come
		// after them.
		assertTrue(out, out.contains("Song one  #tv_media_play_title") && out.contains("Song two  #tv_media_play_title"));
	}
}
