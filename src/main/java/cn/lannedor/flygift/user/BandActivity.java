/*
 * Lets the signed-in user link or unlink WeChat and QQ accounts, with each switch image showing
 * the hasqq/haswechat flag of the current UserInfo. Tapping an unlinked switch starts a
 * third-party login. For WeChat, an auth code arrives by broadcast and is exchanged for a token,
 * or the stored token is refreshed; the profile is then fetched and posted with band("1"). For QQ,
 * the profile comes from the Tencent session and is posted with band("2"). Unlinking goes through
 * a confirm dialog to unBand, and both server calls update the local flag, save it and redraw
 * through setState.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.UserInfo;
import cn.lannedor.flygift.bean.WXAccessToken;
import cn.lannedor.flygift.tools.ShareUtil;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JPrefence;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BandActivity extends BaseActivity {

	private ImageView iv_band_qq = null;
	private ImageView iv_band_weixin = null;
	/**
	 * Handles the WeChat auth result: only broadcasts that carry extras are processed, and a
	 * missing "code" extra is passed on as null.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String code = bundle.getString("code");
				toAuthCode(code);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_band);
		initView();
		setState();

		// The receiver accepts only this action, and through the permission argument only from
		// senders holding the package's WEIXIN_RESULT permission.
		IntentFilter intentFilter = new IntentFilter("cn.lannedor.feili.user.weixin");
		registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.WEIXIN_RESULT", null);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setTitle(R.string.band_weixin);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		iv_band_qq = (ImageView) findViewById(R.id.iv_qq_switch);
		iv_band_weixin = (ImageView) findViewById(R.id.iv_weixin_switch);
		iv_band_qq.setOnClickListener(listener);
		iv_band_weixin.setOnClickListener(listener);
	}

	/**
	 * "1" means linked; any other value, including null, shows the closed switch. With no current
	 * user both images are left unchanged.
	 */
	private void setState() {
		UserInfo info = getCurrentUser();
		if (info != null) {
			if ("1".equals(info.hasqq)) {
				iv_band_qq.setImageResource(R.drawable.ic_switch_open);
			} else {
				iv_band_qq.setImageResource(R.drawable.ic_switch_close);
			}
			if ("1".equals(info.haswechat)) {
				iv_band_weixin.setImageResource(R.drawable.ic_switch_open);
			} else {
				iv_band_weixin.setImageResource(R.drawable.ic_switch_close);
			}
		}
	}

	/**
	 * Type "1" picks the WeChat message and any other value the QQ one; only the positive button
	 * calls unBand, with the same type.
	 */
	private void showAlert(final String type) {
		String msg = null;
		if (type.equals("1")) {
			msg = getString(R.string.unband_weixin_msg);
		} else {
			msg = getString(R.string.unband_qq_msg);
		}
		ShowMessage.showDialog(getActivity(), -1, getString(R.string.unband), msg, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						unBand(type);
						break;
				}
			}
		});

	}

	/**
	 * A linked account ("1") opens the unlink dialog and anything else starts the link flow, so
	 * with no current user a tap always starts linking.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			UserInfo info = getCurrentUser();
			switch (view.getId()) {
				case R.id.iv_weixin_switch:
					if (info != null && "1".equals(info.haswechat)) {
						showAlert("1");
					} else {
						wechatBand();
					}
					break;
				case R.id.iv_qq_switch:
					if (info != null && "1".equals(info.hasqq)) {
						showAlert("2");
					} else {
						qqBand();
					}
					break;
			}
		}
	};

	private void wechatBand() {
		// When the WeChat app is not installed the user only gets a toast and no auth request is
		// sent.
		IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID", true);
		if (api.isWXAppInstalled()) {
			ShareUtil.getAuthCode(api);
		} else {
			ShowMessage.toastMsg(getActivity(), getString(R.string.no_support_weixin));
		}
	}

	// type "1" is WeChat, "2" is QQ
	private void band(final String type, final String data) {
		HashMap<String, String> params = new HashMap<>();
		// The "oauth" value is the full profile JSON returned by WeChat or QQ.
		params.put("oauth", data);
		params.put("type", type);
		addPostRequest("http://shop.api.example/index.php?m=Socketv2&a=bindOauth", params, new OnRequestCallBack() {

			@Override
			public void onStart() {
				if (mLoadDialog != null) {
					mLoadDialog.show();
				}
			}

			@Override
			public void onComplete(String json) {
				try {
					// parserHeadOnly throws NetReqException when the response header reports
					// failure, so the local flag is set only after the server confirms the link.
					JSONParser.parserHeadOnly(json);
					UserInfo info = getCurrentUser();
					if (info != null) {
						if ("1".equals(type)) {
							info.haswechat = "1";
						} else {
							info.hasqq = "1";
						}
						info.save();
					}
					setState();
				} catch (NetReqException e) {
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}

				// Runs after both the success and the failure path, so the dialog never stays open
				// after a response.
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

		});
	}

	private void unBand(final String type) {
		HashMap<String, String> params = new HashMap<>();
		params.put("type", type);
		addPostRequest("http://shop.api.example/index.php?m=Socketv2&a=unbindOauth", params, new OnRequestCallBack() {

			@Override
			public void onStart() {
				if (mLoadDialog != null) {
					mLoadDialog.show();
				}
			}

			@Override
			public void onComplete(String json) {
				try {
					// Mirrors band, but on success resets the flag to "0" so the switch shows
					// closed.
					JSONParser.parserHeadOnly(json);
					UserInfo info = getCurrentUser();
					if (info != null) {
						if ("1".equals(type)) {
							info.haswechat = "0";
						} else {
							info.hasqq = "0";
						}
						info.save();
					}
					setState();
				} catch (NetReqException e) {
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only when an expiry time is stored and the clock has reached it; an absent or
	 * empty value counts as 0 and means no refresh. For example, a stored 1000 with the clock at
	 * 1500 gives 500 >= 0, so a refresh is needed.
	 */
	private boolean isNeedRefersh() {
		String expires_in = JPrefence.getInstance(getApplicationContext()).getProperty("wx_expires");
		long expires = 0;
		if (TextUtils.isEmpty(expires_in)) {
			expires = 0;
		} else {
			expires = Long.parseLong(expires_in);
		}
		if (expires != 0 && System.currentTimeMillis() - expires >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Exchanges the auth code for an access token, caches openid, both tokens and an absolute
	 * expiry in JPrefence, then fetches the profile.
	 */
	private void getAuthCode(String code) {
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + code
				+ "&grant_type=authorization_code";
		addGetRequest(url, null, new OnRequestCallBack() {

			@Override
			public void onStart() {
				if (mLoadDialog != null) {
					mLoadDialog.show();
				}
			}

			@Override
			public void onComplete(String json) {
				// Dismissed here because getUserInfo shows the dialog again for its own request.
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
				if (isSuccess(json)) {
					Gson gson = new Gson();
					WXAccessToken wt = gson.fromJson(json, WXAccessToken.class);
					if (wt != null) {
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_openid", wt.openid);
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_token", wt.access_token);
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_refersh_token", wt.refresh_token);
						// expires_in is in seconds and is stored as an absolute time in
						// milliseconds; for example, 7200 becomes now + 7,200,000, which
						// isNeedRefersh later compares with the clock.
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_expires",
								"" + (System.currentTimeMillis() + wt.expires_in * 1000L));

						getUserInfo(wt.access_token, wt.openid);
					}
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

		});
	}

	/**
	 * Used instead of getAuthCode once the cached token has expired, so the freshly received code
	 * is not used. It overwrites the token, the refresh token and the expiry, and passes the
	 * openid from the response to getUserInfo.
	 */
	private void refershToken() {
		String token = JPrefence.getInstance(getApplicationContext()).getProperty("wx_refersh_token");
		String url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=YOUR_WX_APP_ID&grant_type=refresh_token&refresh_token=" + token;
		addGetRequest(url, null, new OnRequestCallBack() {

			@Override
			public void onStart() {
				if (mLoadDialog != null) {
					mLoadDialog.show();
				}
			}

			@Override
			public void onComplete(String json) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
				if (isSuccess(json)) {
					Gson gson = new Gson();
					WXAccessToken wt = gson.fromJson(json, WXAccessToken.class);
					JPrefence.getInstance(getApplicationContext()).setProperty("wx_token", wt.access_token);
					JPrefence.getInstance(getApplicationContext()).setProperty("wx_refersh_token", wt.refresh_token);
					JPrefence.getInstance(getApplicationContext()).setProperty("wx_expires",
							"" + (System.currentTimeMillis() + wt.expires_in * 1000L));
					getUserInfo(wt.access_token, wt.openid);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

		});
	}

	/**
	 * Fetches the WeChat profile; a response without errcode is forwarded whole to band as the
	 * WeChat ("1") link payload.
	 */
	private void getUserInfo(String token, String openID) {
		String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + token + "&openid=" + openID;
		addGetRequest(url, null, new OnRequestCallBack() {

			@Override
			public void onStart() {
				if (mLoadDialog != null) {
					mLoadDialog.show();
				}
			}

			@Override
			public void onComplete(String json) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
				if (isSuccess(json)) {
					band("1", json);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

		});
	}

	/**
	 * Any response that parses as a JSON object and has no "errcode" key counts as success;
	 * malformed JSON is logged and counts as failure.
	 */
	private boolean isSuccess(String json) {
		boolean isSuccess = false;
		try {
			JSONObject jo = new JSONObject(json);
			if (!jo.has("errcode")) {
				isSuccess = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Entry point for a received auth code, choosing between refreshing the stored token and
	 * exchanging the code.
	 */
	private void toAuthCode(String code) {
		if (isNeedRefersh()) {
			refershToken();
		} else {
			getAuthCode(code);
		}
	}

	/**
	 * Reuses a valid QQ session and goes straight to the profile; otherwise it starts a QQ login
	 * for the get_user_info scope, which reports back through loginListener.
	 */
	public void qqBand() {
		if (mTencent.isSessionValid()) {
			getUserInfo();
		} else {
			mTencent.login(this, "get_user_info", loginListener);
		}
	}

	/**
	 * On success, initOpenidAndToken stores openid and token before the profile is requested;
	 * errors and cancel are ignored, so the switch stays as it was.
	 */
	IUiListener loginListener = new IUiListener() {

		@Override
		public void onComplete(Object o) {
			if (o instanceof JSONObject) {
				JSONObject jo = (JSONObject) o;
				if (o instanceof JSONObject) {
					initOpenidAndToken(jo);
					getUserInfo();
				}
			}
		}

		@Override
		public void onError(UiError uiError) {

		}

		@Override
		public void onCancel() {

		}
	};

	/**
	 * Hands the login result to the Tencent SDK so that loginListener receives it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		mTencent.handleLoginData(data, loginListener);
	}

	/**
	 * Fetches the QQ profile with the session token, adds the session's openid to it and posts it
	 * as the QQ ("2") link payload.
	 */
	public void getUserInfo() {
		com.tencent.connect.UserInfo uinfo = new com.tencent.connect.UserInfo(this, mTencent.getQQToken());
		uinfo.getUserInfo(new IUiListener() {

			@Override
			public void onComplete(Object o) {
				if (o instanceof JSONObject) {
					JSONObject jo = (JSONObject) o;
					try {
						jo.put("openid", mTencent.getQQToken().getOpenId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String json = jo.toString();
					band("2", json);
					DLog.i(json);
				}
			}

			@Override
			public void onError(UiError uiError) {

			}

			@Override
			public void onCancel() {

			}
		});
	}

}
