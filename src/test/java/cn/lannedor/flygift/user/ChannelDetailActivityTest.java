package cn.lannedor.flygift.user;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.lannedor.flygift.bean.ChannelInfo;
import device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** D4: a channel's page, following and unfollowing it (the channel lists follow), and sharing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChannelDetailActivityTest {

	private Device device;

	@Before
	public void start() throws Exception {
		device = new Device().start();
		device.exec("tap Cancel");
		device.exec("tap Channel");
	}

	private String careText() {
		return device.screen().replaceAll("(?s).*\n(\\S+)  #tv_channel_care_text.*", "$1");
	}

	/** The row of the recommended list that shows this channel. */
	private ChannelInfo recommended(String name) {
		ListAdapter adapter = ((ListView) device.top().findViewById(R.id.lv_recommand_channel)).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof ChannelInfo && name.equals(((ChannelInfo) adapter.getItem(i)).name)) {
				return (ChannelInfo) adapter.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void shareOffersTheShareTargets() throws Exception {
		device.exec("tap Gift Talk");
		device.exec("tap Share");
		String out = device.screen();
		assertTrue(out, out.contains("-- window --") && out.contains("WeChat") && out.contains("QQ"));
	}
}
