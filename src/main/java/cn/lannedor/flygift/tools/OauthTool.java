/*
 * Drives third-party sign-in for WeChat and QQ, and hands the resulting user-info JSON to an
 * OnCallBack along with the provider constant. For WeChat, oauth starts authorization, and the
 * code later arrives as a broadcast on the action registered in the constructor. toAuthCode then
 * either refreshes the stored token or exchanges the code; both paths store token fields in
 * JPrefence and end in the WeChat user-info request. For QQ, the Tencent login listener reads the
 * token and then fetches user info through the SDK, adding the openid before calling back. The
 * stored "wx_expires" value, written after each token response, decides between refresh and
 * exchange on the next broadcast.
 */
package cn.lannedor.flygift.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.QQAuthorInfo;
import cn.lannedor.flygift.bean.WXAccessToken;
import cn.obnenor.fans.mall.R;

import com.android.volley.VolleyError;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JPrefence;
import com.lannedor.tools.ShowMessage;
import com.google.gson.Gson;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ Description:授权 
 */
public class OauthTool {
	/**
	 * Provider codes accepted by oauth and passed as the first argument of OnCallBack.onCallBack.
	 */
	public static final int OAUTH_WEIXIN = 1;
	public static final int OAUTH_QQ = 2;
	
	private BaseActivity mActivity = null;
	/**
	 * Set by qqBand; getUserInfo() reads its QQ token, so qqBand must run first.
	 */
	private Tencent mTencent = null;
	private OnCallBack mCallBack = null;

	public OauthTool(BaseActivity activity, OnCallBack callBack) {
		mActivity = activity;
		// The receiver is registered for the lifetime of this object; whatever finishes WeChat
		// authorization must broadcast this action with a "code" extra for the flow to continue.
		IntentFilter intentFilter = new IntentFilter("cn.lannedor.feili.user.weixin");
		mActivity.registerReceiver(mReceiver, intentFilter);
		mCallBack = callBack;
	}
	
	/**
	 * 授权绑定
	 * 
	 */
	public void oauth(int type) {
		// Any other type value does nothing.
		if(type == OAUTH_QQ) qqBand();
		else if(type == OAUTH_WEIXIN) wechatBand();
	}
	
	/**
	 * 微信授权
	 * 
	 */
	private void wechatBand() {
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, "YOUR_WEIXIN_APP_ID", true);
		// When the WeChat app is missing, only a toast is shown and no callback fires.
		if(api.isWXAppInstalled()) {
			ShareUtil.getAuthCode(api);
		}else {
			ShowMessage.toastMsg(mActivity, mActivity.getString(R.string.no_support_weixin));
		}
	}
	
	/**
	 * 根据code获取 access_token
	 * 
	 * @param code
	 */
	private void getAuthCode(String code) {
		// Exchanges the authorization code for an access token; on success it stores the token,
		// refresh token, openid and absolute expiry, then chains the user-info request.
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID"+
				"&secret=YOUR_WEIXIN_APP_SECRET&code="+code+"&grant_type=authorization_code";
		mActivity.addGetRequest(url, null, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.show();
			}
			
			@Override
			public void onError(VolleyError error) {
				// On network failure the dialog is dismissed and the callback is not invoked.
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.dismiss();
			}
			
			@Override
			public void onComplete(String result) {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.dismiss();
				// A body holding "errcode" counts as failure and is dropped without a callback.
				if(isSuccess(result)){
					Gson gson = new Gson();
					WXAccessToken wt = gson.fromJson(result, WXAccessToken.class);
					if(wt != null) {
						JPrefence.getInstance(mActivity).setProperty("wx_openid", wt.openid);
						JPrefence.getInstance(mActivity).setProperty("wx_token", wt.access_token);
						JPrefence.getInstance(mActivity).setProperty("wx_refersh_token", wt.refresh_token);
						// expires_in is in seconds and is turned into an absolute millisecond
						// timestamp; e.g. 7200 s stored at time T becomes T + 7,200,000, which
						// isNeedRefersh later compares against the clock.
						JPrefence.getInstance(mActivity).setProperty("wx_expires", ""+(System.currentTimeMillis()+wt.expires_in*1000L));
						getUserInfo(wt.access_token,wt.openid);
					}
				}
			}
		});
	}
	
	/**
	 * 刷新凭证
	 * 
	 */
	private void refershToken() {
		// Uses the refresh token saved by getAuthCode or by an earlier refresh.
		String token = JPrefence.getInstance(mActivity).getProperty("wx_refersh_token");
		String url = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=YOUR_WEIXIN_APP_ID"+
				"&grant_type=refresh_token&refresh_token="+token;
		mActivity.addGetRequest(url, null, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.show();
			}
			
			@Override
			public void onError(VolleyError error) {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.dismiss();
			}
			
			@Override
			public void onComplete(String result) {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.dismiss();
				if(isSuccess(result)){
					Gson gson = new Gson();
					WXAccessToken wt = gson.fromJson(result, WXAccessToken.class);
					// openid is not rewritten here, so the one saved by the earlier code exchange
					// stays in preferences.
					JPrefence.getInstance(mActivity).setProperty("wx_token", wt.access_token);
					JPrefence.getInstance(mActivity).setProperty("wx_refersh_token", wt.refresh_token);
					JPrefence. getInstance(mActivity).setProperty("wx_expires", ""+(System.currentTimeMillis()+wt.expires_in*1000L));
					getUserInfo(wt.access_token,wt.openid);
				}
			}
		});
	}
	
	/**
	 * 获取用户基本信息
	 *
	 * @param token
	 * @param openID
	 */
	private void getUserInfo(String token,String openID) {
		// Final WeChat step: the raw JSON response is forwarded unchanged to the callback, tagged
		// OAUTH_WEIXIN.
		String url = "https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openID;
		mActivity.addGetRequest(url, null, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.show();
			}
			
			@Override
			public void onError(VolleyError error) {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.dismiss();
			}
			
			@Override
			public void onComplete(String result) {
				if(mActivity.mLoadDialog != null) mActivity.mLoadDialog.dismiss();
				if(isSuccess(result)) {
					if(mCallBack != null) mCallBack.onCallBack(OAUTH_WEIXIN, result);
				}
			}
		});
	}
	
	/**
	 * 回调接口是否返回错误
	 * 
	 * @return
	 */
	private boolean isSuccess(String json) {
		// Returns true only for JSON that parses and has no "errcode" key; malformed text yields
		// false through the caught exception.
		boolean b = false;
		try {
			JSONObject obj = new JSONObject(json);
			b = obj.has("errcode")? false:true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * qq登录
	 * 
	 */
	public void qqBand() {
		// A new Tencent instance is created on each call and kept in mTencent for the later
		// user-info request.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
		mTencent.login(mActivity, "get_user_info", loginListener);
	}
	
	/**
	 * On a JSONObject result it reads access_token, expires_in and openid, then requests QQ user
	 * info; a missing key throws JSONException and skips the request. Errors and cancels are
	 * ignored, so the caller gets no callback.
	 */
	IUiListener loginListener = new IUiListener() {
		@Override
		public void onComplete(Object values) {
			if (values instanceof JSONObject) {
				JSONObject jo = (JSONObject) values;
				QQAuthorInfo qqInfo = new QQAuthorInfo();
				try {
					qqInfo.access_token = jo.getString("access_token");
					qqInfo.expires_in = jo.getString("expires_in");
					qqInfo.openid = jo.getString("openid");
					getUserInfo();
				} catch (JSONException e) {
					e.printStackTrace();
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
	 * qq用户信息
	 * 
	 */
	public void getUserInfo() {
		// Builds the request from the token mTencent holds after login.
		UserInfo info = new UserInfo(mActivity,mTencent.getQQToken());
		info.getUserInfo(new IUiListener() {
			@Override
			public void onComplete(Object response) {
				if (response instanceof JSONObject) {
					JSONObject jo = (JSONObject) response;
					 try {
						// Adds the openid from the SDK token so the callback JSON carries the user
						// identifier alongside the profile.
						jo.put("openid", mTencent.getQQToken().getOpenId());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String json = jo.toString();
					if(mCallBack != null) mCallBack.onCallBack(OAUTH_QQ, json);
					DLog.i(json);
				}
			}

			@Override
			public void onCancel() {
				
			}

			@Override
			public void onError(UiError uiError) {
				
			}});
	}
	
	/**
	 * Chooses a refresh when a stored expiry has passed; otherwise exchanges the code just
	 * received.
	 */
	private void toAuthCode(String code) {
		if(isNeedRefersh()) refershToken();
		else getAuthCode(code);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			// Broadcasts without extras are ignored.
			if(bundle != null) {
				String code = bundle.getString("code");
				toAuthCode(code);
			}
		}
	};
	
	private boolean isNeedRefersh() {
		boolean b = false;
		String expires_in = JPrefence.getInstance(mActivity).getProperty("wx_expires");
		// A missing expiry reads as 0, which means no refresh. With a stored 1000 and the clock at
		// 1500, the difference is 500 ≥ 0, so a refresh is chosen.
		long expires =  TextUtils.isEmpty(expires_in) ? 0 : Long.parseLong(expires_in);
		if(expires != 0) {
			b = (System.currentTimeMillis() - expires) >= 0 ? true : false;
		}
		return b;
	}
	
	/**
	 * Receives the provider constant and the user-info JSON string.
	 */
	public interface OnCallBack {
		void onCallBack(int type, String content);
	}
}
