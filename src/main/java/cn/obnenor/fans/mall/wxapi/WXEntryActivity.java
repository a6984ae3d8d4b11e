/*
 * Activity that the WeChat SDK opens to deliver its callbacks: onCreate and onNewIntent pass the
 * intent to IWXAPI.handleIntent, which calls back onReq or onResp. onResp turns the result code
 * into a toast and, after a successful login, broadcasts the returned auth code inside the app. It
 * always finishes the activity afterwards.
 */
package cn.obnenor.fans.mall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lannedor.flygift.tools.Log;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.DLog;
import com.lannedor.tools.ShowMessage;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("WXEntryActivity onCreate");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
		DLog.i("req : " + req.getType());
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so that getIntent returns the one just handled when the
		// activity is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		String code = "";
		Log.e("resp:" + resp.getType() + " code :" + resp.errCode);
		int result;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			if (resp instanceof SendAuth.Resp) {
				SendAuth.Resp newResp = (SendAuth.Resp) resp;
				code = newResp.code;
			}
			// code is only filled for a SendAuth response, so a successful share skips this
			// broadcast; setPackage keeps the broadcast inside this app.
			if(!TextUtils.isEmpty(code)){
				Intent intent = new Intent("cn.lannedor.feili.user.weixin");
				intent.setPackage(getPackageName());
				intent.putExtra("code", code);
				sendBroadcast(intent);
			}
			// Sent on every success, whether the response came from a login or not.
			Intent fgIntent = new Intent("cn.lannedor.flygift.user.weixin_share");
			sendBroadcast(fgIntent);
			ShowMessage.toastMsg(getApplicationContext(), result);

			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			ShowMessage.toastMsg(getApplicationContext(), result);
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			ShowMessage.toastMsg(getApplicationContext(), result);
			break;
		// Other error codes show no toast but still reach finish below.
		default:
			break;
		}
		finish();
	}

}
