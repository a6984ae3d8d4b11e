/*
 * Whenever this receiver gets a broadcast, it builds a new WeChat API instance and registers the
 * app under a fixed app id string.
 */
package cn.obnenor.fans.mall.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		WXAPIFactory.createWXAPI(context, null).registerApp("YOUR_WEIXIN_APP_ID");
	}

}
