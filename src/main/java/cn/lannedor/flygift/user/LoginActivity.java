/*
 * Login screen that signs a user in through WeChat, QQ, or a phone number with an SMS code, shown
 * as two pages in a PageScrollView: the social buttons first, the phone form second. WeChat login
 * asks the WeChat app for an auth code, which comes back through mReceiver. From there the chain
 * runs toAuthCode, then a token exchange or refresh (persisted in JPrefence), then
 * getUserInfo(token, openid), then newLoginRequest with type "1". QQ login goes through mTencent
 * and loginListener into getUserInfo(), then newLoginRequest with type "2". When the server
 * answers status 2, the phone page is shown; getCode and toRegister then finish the login, sending
 * the stored wx_openid with the phone and code. Every successful path saves the user, sets the
 * push alias to the user id, broadcasts the login action and finishes the activity.
 */
package cn.lannedor.flygift.user;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.UserInfo;
import cn.lannedor.flygift.bean.WXAccessToken;
import cn.lannedor.flygift.bean.WXLoginInfo;
import cn.lannedor.flygift.tools.Log;
import cn.lannedor.flygift.tools.ShareUtil;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JPrefence;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.tools.TextVerify;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.PageScrollView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
	private Button btn_register=null;
	private LinearLayout btn_weixin=null;
	private LinearLayout btn_qq=null;
	private TextView tv_to_phone=null;
	private TextView tv_to_weixin=null;
	private Button btn_code=null;
	private EditText et_phone=null;
	private EditText et_code=null;
	private ImageView iv_login_logo=null;
	/**
	 * Seconds left before another SMS code may be requested. mTask decrements it off the main
	 * thread and handler reads it to draw the button; 0 means the button is enabled again.
	 */
	private int times=60;
	private PageScrollView mPageScrollView=null;
	private TextView tv_alert_view=null;
	private TextView tv_login_remak=null;
	private RelativeLayout rl_country=null;
	private TextView tv_country=null;
	private TextView tv_country_code=null;
	/**
	 * mCountry and mCode hold the selected country name and dialing code without the plus sign.
	 * They are seeded from preferences, replaced by the country picker's result, sent as telcode,
	 * and saved back only after a successful phone login.
	 */
	private String mCountry=null;
	private String mCode=null;
	/**
	 * Marks the country picker's result in onActivityResult; every other result is forwarded to
	 * the QQ SDK.
	 */
	private static int REQUEST_CODE_COUNTRY=85;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		setContentView(R.layout.layout_login_dialog);
		initView();
		// The receiver only accepts broadcasts from senders holding the package-derived
		// permission. Its "code" extra starts the WeChat token flow.
		IntentFilter intentFilter=new IntentFilter("cn.lannedor.feili.user.weixin");
		registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.WEIXIN_RESULT", null);
	}
	

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	

	@Override
	protected void onStop()
	{
		super.onStop();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the anonymous receiver would stay
		// registered after the activity is gone.
		unregisterReceiver(mReceiver);
	}


	private void initView()
	{
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mPageScrollView=(PageScrollView) findViewById(R.id.psv_login);
		// The order of addView fixes the pages: the WeChat/QQ view is page one and the phone view
		// is page two, which scrollToNext and scrollToLast rely on.
		View view_weixin=LayoutInflater.from(getActivity()).inflate(R.layout.layout_login_type_weixin, null);
		View view_phone=LayoutInflater.from(getActivity()).inflate(R.layout.layout_login_type_phone, null);
		mPageScrollView.addView(view_weixin);
		mPageScrollView.addView(view_phone);
		tv_login_remak=(TextView) view_weixin.findViewById(R.id.tv_login_remark);
		// Colours the characters from index 7 to the end of the remark text red; for a
		// 20-character text, indexes 7 through 19 change colour.
		tv_login_remak.setText(WidgetUtil.getTextSpan(tv_login_remak.getText(), 7, tv_login_remak.length(), getResources().getColor(R.color.red_ff4258)));
		iv_login_logo=(ImageView) findViewById(R.id.iv_login_logo);
		ImageLoader.getInstance().displayImage("drawable://2130837727", iv_login_logo);
		rl_country=(RelativeLayout) view_phone.findViewById(R.id.rl_login_contry);
		tv_country=(TextView) view_phone.findViewById(R.id.tv_login_country);
		tv_country_code=(TextView) view_phone.findViewById(R.id.tv_login_contry_code);
		btn_code=(Button) view_phone.findViewById(R.id.btn_login_code);
		btn_weixin=(LinearLayout) view_weixin.findViewById(R.id.btn_login_weixin);
		btn_qq=(LinearLayout) view_weixin.findViewById(R.id.btn_login_qq);
		tv_to_phone=(TextView) view_weixin.findViewById(R.id.tv_login_phone);
		tv_to_weixin=(TextView) view_phone.findViewById(R.id.tv_back_weixin_login);
		btn_register=(Button) view_phone.findViewById(R.id.btn_register);
		et_phone=(EditText) view_phone.findViewById(R.id.et_login_phone);
		tv_alert_view=(TextView) view_phone.findViewById(R.id.tv_login_first_alert_msg);
		et_code=(EditText) view_phone.findViewById(R.id.et_login_code);
		
		// One shared listener handles every tappable view and dispatches on the view id.
		btn_code.setOnClickListener(listener);
		btn_qq.setOnClickListener(listener);
		btn_weixin.setOnClickListener(listener);
		btn_register.setOnClickListener(listener);
		tv_to_phone.setOnClickListener(listener);
		tv_to_weixin.setOnClickListener(listener);
		tv_login_remak.setOnClickListener(listener);
		rl_country.setOnClickListener(listener);
		
		// Must run after tv_country and tv_country_code are looked up, because setCountryCode
		// writes into them.
		setDefaultCountryCode();
	}
	
	private void setDefaultCountryCode()
	{
		// Reads the country saved by the last successful phone login, falling back to "86" and the
		// china string when nothing is stored.
		mCode=JPrefence.getInstance(getActivity()).getProperty("country_code");
		mCountry=JPrefence.getInstance(getActivity()).getProperty("country_name");
		if(TextUtils.isEmpty(mCode))
		{
			mCode="86";
		}
		if(TextUtils.isEmpty(mCountry))
		{
			mCountry=getString(R.string.china);
		}
		setCountryCode();
	}
	
	private void setCountryCode()
	{
		// Checked again here because onActivityResult can set mCode or mCountry to null when the
		// picker's extras lack a key. For example, mCode "44" shows "+44", while null shows "+86".
		if(TextUtils.isEmpty(mCode))
		{
			tv_country_code.setText(""+"+86");
		}else{
			tv_country_code.setText(""+"+"+mCode);
		}
		if(TextUtils.isEmpty(mCountry))
		{
			tv_country.setText(R.string.china);
		}else{
			tv_country.setText(mCountry);
		}
	}
	
	View.OnClickListener listener=new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btn_register:
				{
					toRegister();
					MiStatInterface.recordCountEvent("Button_Click", "phone_login_click");
					break;
				}
				case R.id.tv_back_weixin_login:
				{
					if(mPageScrollView!=null)
					{
						// Scrolls the pager back and hides the keyboard that showInputMethod
						// raised when the phone page was opened.
						mPageScrollView.scrollToLast();
					}
					hideInputMethod();
					break;
				}
				case R.id.rl_login_contry:
				{
					// The picked country returns through onActivityResult under
					// REQUEST_CODE_COUNTRY.
					toActivityForResult(CountryCodeActivity.class, null, REQUEST_CODE_COUNTRY);
					break;
				}
				case R.id.btn_login_code:
				{
					getCode();
					break;
				}
				case R.id.btn_login_weixin:
				{
					// When the WeChat app is installed, ShareUtil starts the authorisation. The
					// resulting code reaches this activity only through mReceiver, not through a
					// return value.
					IWXAPI iwxapi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WEIXIN_APP_ID", true); // 通过WXAPIFactory工厂，获取IWXAPI的实例
					if(iwxapi.isWXAppInstalled())
					{
						ShareUtil.getAuthCode(iwxapi);
						MiStatInterface.recordCountEvent("Button_Click", "weixin_login_click");
					}else{
						ShowMessage.showDialogOnlyComfirm(getActivity(), -1,
								getString(R.string.alert_dialog_title), 
								getString(R.string.no_support_weixin));
					}
					break;
				}
				case R.id.btn_login_qq:
				{
					qqLogin();
					break;
				}
				case R.id.tv_login_phone:
				{
					
					if(mPageScrollView!=null)
					{
						// Moves to the phone page and raises the keyboard for et_phone.
						mPageScrollView.scrollToNext();
					}
					showInputMethod();
					break;
				}
				case R.id.tv_login_remark:
				{
					agreement();
					MiStatInterface.recordCountEvent("Button_Click", "agreement_click");
					break;
				}
				default:
					break;
			}
		}
	};
	

	
	private BroadcastReceiver mReceiver=new BroadcastReceiver()
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Intents without extras are ignored; a bundle without "code" passes null into
			// toAuthCode.
			Bundle bundle=intent.getExtras();
			if(bundle!=null)
			{
				String code=bundle.getString("code");
				toAuthCode(code);
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==android.R.id.home)
		{
			finish();
		}
		// Home finishes the activity but still lets the base class handle the item.
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Started on a new thread by getCode. It sleeps one second, decrements times and posts an
	 * empty message, so from 60 it sends 60 messages and the button shows 59秒 down to re-enabled.
	 * An interrupted sleep skips that tick's decrement and the loop continues.
	 */
	Runnable mTask=new Runnable()
	{
		
		@Override
		public void run()
		{
			// counts down once per second and refreshes the code button
			while(times!=0)
			{
				try
				{
					Thread.sleep(1000);
					times--;
					handler.sendEmptyMessage(0);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Created on the main thread during activity construction, so the button updates from mTask's
	 * ticks run there. The message content is ignored and times is read directly.
	 */
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(btn_code!=null)
			{
				if(times==0)
				{
					btn_code.setEnabled(true);
					btn_code.setText(R.string.get_verify_code);
				}else{
					btn_code.setEnabled(false);
					btn_code.setText(times+"秒");
				}
			}
		}
	};
	
	private void showInputMethod()
	{
		InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(et_phone, 0);
	}
	
	private void hideInputMethod()
	{
		InputMethodManager imm = (InputMethodManager) et_phone.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0); // 隐藏键盘
	}
	private void getCode()
	{
		// An empty number, or one TextVerify.isMobile rejects, returns silently with no request
		// and no message. telcode is added only when a dialing code is set.
		String phone= et_phone.getText().toString();
		if(TextUtils.isEmpty(phone)||!TextVerify.isMobile(phone))
		{
			return;
		}
		HashMap<String, String> params=new HashMap<>();
		params.put("mobile", phone);
		if(!TextUtils.isEmpty(mCode))
		{
			params.put("telcode", mCode);
		}
		addPostRequest("http://api.shop.example/index.php?m=Socketv2&a=loginCode", params, new OnRequestCallBack()
		{
			
			@Override
			public void onStart()
			{
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}
			
			@Override
			public void onComplete(String json)
			{
				try
				{
					// If parserHeadOnly throws NetReqException, its message is toasted and the
					// countdown never starts.
					JSONParser.parserHeadOnly(json);
					if(mLoadDialog!=null)
						mLoadDialog.dismiss();
					// The countdown is reset before the thread starts, and the button is disabled
					// at once so it cannot send a second request during the first second before
					// handler's first tick.
					times=60;
					btn_code.setEnabled(false);
					new Thread(mTask).start();
				} catch (NetReqException e)
				{
					e.printStackTrace();
					if(mLoadDialog!=null)
						mLoadDialog.dismiss();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
				
			}
			
			@Override
			public void onError(VolleyError error)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				ShowMessage.toastMsg(getActivity(), R.string.network_error);
			}
		});
	}
	
	private void toRegister()
	{
		HashMap<String, String> params=new HashMap<>();
		
		// Phone and code are only trimmed, with no local check. wxopenid comes from the WeChat
		// flow, letting the server link the phone account to the WeChat identity that came back as
		// status 2.
		String phone=et_phone.getText().toString().trim();
		String code=et_code.getText().toString().trim();
		
		params.put("mobile", phone);
		params.put("code", code);
		if(!TextUtils.isEmpty(mCode))
		{
			params.put("telcode", mCode);
		}
		String openid=JPrefence.getInstance(getActivity()).getProperty("wx_openid");
		params.put("wxopenid", openid);
		addPostRequest("http://api.shop.example/index.php?m=Socketv2&a=loginCheckcode", params, new OnRequestCallBack()
		{
			@Override
			public void onStart()
			{
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}
			
			@Override
			public void onError(VolleyError error)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				ShowMessage.toastMsg(getActivity(), R.string.network_error);
			}
			
			@Override
			public void onComplete(String json)
			{
				try
				{
					JSONParser<UserInfo> parser=new JSONParser<UserInfo>(new TypeToken<UserInfo>(){}.getType(), json);
					UserInfo info=parser.doParse();
					if(info!=null)
					{
						// Sets the provider flags from the oauth list: type "1" marks haswechat
						// and type "2" marks hasqq, matching the type values newLoginRequest
						// sends.
						ArrayList<UserInfo.OauthInfo> list=info.oauth;
						if(list!=null)
						{
							for(UserInfo.OauthInfo oau:list)
							{
								if("1".equals(oau.type))
									info.haswechat="1";
								if("2".equals(oau.type))
									info.hasqq="1";
							}
						}
						// Persists the user and the chosen country, so the next launch preselects
						// it, then registers the push alias, announces the login and closes the
						// screen.
						info.save();
						JPrefence.getInstance(getActivity()).setProperty("user_id", info.id);
						JPrefence.getInstance(getActivity()).setProperty("country_name",mCountry);
						JPrefence.getInstance(getActivity()).setProperty("country_code",mCode);
						
						MiPushClient.setAlias(getApplicationContext(), info.id, null);
						sendBroadcast(new Intent("cn.lannedor.flygift.login"));
						finish();
					}
				} catch (NetReqException e)
				{
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
				// Runs after both the success and the NetReqException branch, so the loading
				// dialog is closed either way.
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
			}
		});
	}
	
	private void toAuthCode(String code)
	{
		// A stored token whose expiry has passed is refreshed instead of exchanging the newly
		// received code; otherwise the code is exchanged.
		if(isNeedRefersh())
		{
			refershToken();
		}else{
			getAuthCode(code);
		}
	}
	
	private boolean isNeedRefersh()
	{
		// wx_expires holds an absolute epoch time in milliseconds written by getAuthCode or
		// refershToken. When it is missing or empty, expires stays 0 and the method returns false,
		// so the code is exchanged. A stored time 1000 ms before now gives a difference of 1000,
		// which is at least 0, so it returns true.
		String expires_in=JPrefence.getInstance(getApplicationContext()).getProperty("wx_expires");
		long expires=0;
		if(TextUtils.isEmpty(expires_in))
		{
			expires=0;
		}else{
			expires=Long.parseLong(expires_in);
		}
		if(expires==0)
		{
			return false;
		}
		if(System.currentTimeMillis()-expires>=0){
			return true;
		}else{
			return false;
		}
	}
	
	private void getAuthCode(String code)
	{
		// Exchanges the authorisation code for an access token at the WeChat OAuth endpoint; the
		// code is appended unencoded.
		String api="https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID&secret=YOUR_WEIXIN_APP_SECRET&code="+code+"&grant_type=authorization_code";
		addGetRequest(api, null, new OnRequestCallBack()
		{
			
			@Override
			public void onStart()
			{
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}
			
			@Override
			public void onError(VolleyError error)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
			}
			
			@Override
			public void onComplete(String json)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				// A reply containing errcode is dropped with no message.
				if(isSuccess(json))
				{
					Gson gson=new Gson();
					WXAccessToken wt= gson.fromJson(json, WXAccessToken.class);
					if(wt!=null)
					{
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_openid", wt.openid);
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_token", wt.access_token);
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_refersh_token", wt.refresh_token);
						// Expiry is stored as now plus expires_in seconds converted to
						// milliseconds; the long literal keeps the product in long arithmetic. For
						// example, expires_in 7200 stores now + 7,200,000.
						JPrefence.getInstance(getApplicationContext()).setProperty("wx_expires", ""+(System.currentTimeMillis()+(wt.expires_in*1000L)));
						getUserInfo(wt.access_token, wt.openid);
					}
				}
			}
		});
	}
	
	private void refershToken()
	{
		String token=JPrefence.getInstance(getApplicationContext()).getProperty("wx_refersh_token");
		// Uses the stored refresh token. The new access token, refresh token and expiry are saved,
		// but wx_openid keeps its stored value.
		String api="https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=YOUR_WEIXIN_APP_ID&grant_type=refresh_token&refresh_token="+token;
		addGetRequest(api, null, new OnRequestCallBack()
		{
			
			@Override
			public void onStart()
			{
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}
			
			@Override
			public void onError(VolleyError error)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
			}
			
			@Override
			public void onComplete(String json)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				if(isSuccess(json))
				{
					Gson gson=new Gson();
					WXAccessToken wt= gson.fromJson(json, WXAccessToken.class);
					JPrefence.getInstance(getApplicationContext()).setProperty("wx_token", wt.access_token);
					JPrefence.getInstance(getApplicationContext()).setProperty("wx_refersh_token", wt.refresh_token);
					JPrefence.getInstance(getApplicationContext()).setProperty("wx_expires", ""+(System.currentTimeMillis()+(wt.expires_in*1000L)));
					getUserInfo(wt.access_token, wt.openid);
				}
			}
		});
	}
	
	private void getUserInfo(String token,String openID)
	{
		// Fetches the WeChat profile. On success the raw JSON is forwarded unchanged to
		// newLoginRequest as type "1"; network errors only close the dialog.
		String api="https://api.weixin.qq.com/sns/userinfo?access_token="+token+"&openid="+openID;
		addGetRequest(api, null, new OnRequestCallBack()
		{
			
			@Override
			public void onStart()
			{
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}
			@Override
			public void onError(VolleyError error)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
			}
			@Override
			public void onComplete(String json)
			{
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				if(isSuccess(json))
				{
					newLoginRequest(json, "1");
				}
			}
		});
	}
	
	private boolean isSuccess(String json)
	{
		// Returns true only when the text parses as a JSON object without an errcode key, so
		// unparsable text counts as failure.
		boolean flag=false;
		try
		{
			JSONObject jsonObject=new JSONObject(json);
			if(!jsonObject.has("errcode"))
			{
				flag=true;
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return flag;
	}
	
	public void agreement() {
		// Fetches the agreement and opens WebViewActivity with the HTML from data.reg. Header or
		// JSON failures are only logged, so nothing opens.
		addPostRequest("http://api.shop.example/index.php?m=Socket&a=getAgreement", null, new OnRequestCallBack() {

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
				try {
					JSONParser.parserHeadOnly(json);
					try {
						JSONObject jsonObject = new JSONObject(json)
								.getJSONObject("data");
						Bundle bundle = new Bundle();
						bundle.putString("webViewActivity:title",
								getString(R.string.user_agent));
						bundle.putString("webViewActivity:data",
								jsonObject.getString("reg"));
						toActivity(WebViewActivity.class, bundle);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (NetReqException e) {
					e.printStackTrace();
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
	private Dialog mDialog=null;
	private void showUserAgeen(String data)
	{
		// A new dialog is built only when none is showing, which stops repeated calls from
		// stacking dialogs.
		if (mDialog==null || !mDialog.isShowing()) {
			mDialog = new Dialog(getActivity());
		} else {
			return;
		}
		WebView mWebView=new WebView(getActivity());
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8") ;
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setUseWideViewPort(true); 
		mWebView.getSettings().setLoadWithOverviewMode(true);   
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.setBackgroundColor(Color.WHITE);
		mWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
		// requestFeature must come before setContentView, or the platform rejects the call.
		mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		mDialog.setCanceledOnTouchOutside(true);
		
		mDialog.setContentView(mWebView);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// Sizes the dialog to 95% of the screen; a 1080x1920 display gives 1026x1824.
		lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.95f);
		lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.95f);
		mDialog.getWindow().setAttributes(lp);
		// Showing a dialog for a finishing activity would fail because its window is going away.
		if(!getActivity().isFinishing())
			mDialog.show();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the country picker updates the selection. Everything else,
		// including a cancelled picker, is handed to the QQ SDK, which delivers its login result
		// to loginListener.
		if(requestCode==REQUEST_CODE_COUNTRY&&resultCode==RESULT_OK)
		{
			Bundle bundle=data.getExtras();
			if(bundle!=null)
			{
				mCountry=bundle.getString("COUNTRY:NAME");
				mCode=bundle.getString("COUNTRY:ID");
				setCountryCode();
			}
		}else{
			if (mTencent != null)
			{
		        mTencent.onActivityResult(requestCode, resultCode, data);
				mTencent.handleLoginData(data, loginListener);
		    }
		}
	}
	
	IUiListener loginListener = new IUiListener()
	{

		@Override
		public void onComplete(Object o)
		{
			// Stores the QQ openid and token through initOpenidAndToken before fetching the
			// profile, because getUserInfo() builds its request from mTencent's token.
			if (o instanceof JSONObject)
			{
				JSONObject jo = (JSONObject) o;
				initOpenidAndToken(jo);
				getUserInfo();
			}
		}

		@Override
		public void onError(UiError uiError)
		{

		}

		@Override
		public void onCancel()
		{

		}
	};
	public void qqLogin()
	{
		// A valid QQ session skips the login screen. Otherwise login asks for the get_user_info
		// scope, and its result returns through onActivityResult.
		if (mTencent.isSessionValid())
		{
			getUserInfo();
		} else
		{
			mTencent.login(this, "get_user_info", loginListener);
		}
	}
	
	public void getUserInfo()
	{
		com.tencent.connect.UserInfo info = new com.tencent.connect.UserInfo(this, mTencent.getQQToken());
		info.getUserInfo(new IUiListener()
		{

			@Override
			public void onComplete(Object o)
			{
				if (o instanceof JSONObject)
				{
					final JSONObject jo = (JSONObject) o;
					try
					{
						// Adds the QQ openid into the profile JSON so the server receives it
						// together with the profile sent as type "2".
						jo.put("openid", mTencent.getQQToken().getOpenId());
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
					String json=jo.toString();
					newLoginRequest(json, "2");
					Log.e(json);
				}
			}

			@Override
			public void onError(UiError uiError)
			{

			}

			@Override
			public void onCancel()
			{

			}
		});
	}
	
	private void newLoginRequest(String data,String type) {
		HashMap<String, String> params=new HashMap<String, String>();
		// The provider's profile JSON goes as the oauth field and type names the provider ("1"
		// WeChat, "2" QQ). The reply is parsed into WXLoginInfo, whose user field carries the
		// account.
		params.put("oauth", data);
		params.put("type", type);
		addPostRequest("http://api.shop.example/index.php?m=Socketv2&a=loginOauth", params, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}
			
			@Override
			public void onError(VolleyError error) {
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
			}
			
			@Override
			public void onComplete(String json) {
				try
				{
					JSONParser<WXLoginInfo> parser=new JSONParser<WXLoginInfo>(new TypeToken<WXLoginInfo>(){}.getType(), json);
					WXLoginInfo info=parser.doParse();
					if(info!=null)
					{	
						// status 2: the account still has to be bound to a phone number
						if(info.status!=2)
						{
							ArrayList<UserInfo.OauthInfo> list=info.user.oauth;
							if(list!=null)
							{
								for(UserInfo.OauthInfo oau:list)
								{
									if("1".equals(oau.type))
										info.user.haswechat="1";
									if("2".equals(oau.type))
										info.user.hasqq="1";
								}
							}
							// Completes login as toRegister does, but leaves the stored country
							// untouched.
							info.user.save();
							JPrefence.getInstance(getActivity()).setProperty("user_id", info.user.id);
							
							MiPushClient.setAlias(getApplicationContext(), info.user.id, null);
							sendBroadcast(new Intent("cn.lannedor.flygift.login"));
							finish();
							
						}else{
							// Opens the phone page with the first-time alert so the user can bind
							// a number; toRegister later sends the stored wx_openid with it.
							if(mPageScrollView!=null)
							{
								mPageScrollView.scrollToNext();
							}
							tv_alert_view.setVisibility(View.VISIBLE);
							showInputMethod();
						}
					}
				} catch (NetReqException e)
				{
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
				// Runs on every outcome, including the status 2 branch and parse failures.
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
			}
		});
	}
}
