package cn.lannedor.flygift.app;

import cn.lannedor.flygift.bean.FlyGiftInfo;

import com.lannedor.app.CLApplication;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

/**
 * The app's Application. CLApplication sets up the database, the activity stack and the image
 * loader; this adds Xiaomi statistics (the screens record page views and clicks) and push
 * registration (login sets the push alias, MiPushReceiver shows the messages).
 */
public class FlyGiftApplication extends CLApplication {

	private static final String MI_APP_ID = "YOUR_MI_APP_ID";
	private static final String MI_APP_KEY = "YOUR_MI_APP_KEY";

	/** The gift finder's tag tree; the gift screens use it when set and fetch it otherwise. */
	public static FlyGiftInfo mFlygift = null;

	@Override
	public void onCreate() {
		super.onCreate();
		MiStatInterface.initialize(this, MI_APP_ID, MI_APP_KEY, "default channel");
		MiPushClient.registerPush(this, MI_APP_ID, MI_APP_KEY);
	}
}
