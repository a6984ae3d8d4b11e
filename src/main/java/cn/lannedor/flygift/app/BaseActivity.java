package cn.lannedor.flygift.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.UserInfo;
import cn.lannedor.flygift.user.LoginActivity;
import cn.lannedor.flygift.user.MainActivity;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alibaba.sdk.android.oss.OSSService;
import com.alibaba.sdk.android.oss.OSSServiceProvider;
import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.android.volley.VolleyError;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.reflect.TypeToken;
import com.lannedor.app.AbstractBaseActivity;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JPrefence;
import com.lannedor.tools.JSONParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.tauth.Tencent;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: the toolbar, the login state and current user, QQ, OSS upload and
 * location clients, and the cart count shared between screens.
 */
public class BaseActivity extends AbstractBaseActivity {

	/** Time of the last contact remark edit; contact and timeline refetches wait a while after it. */
	public static long last_edit_mask = 0;
	/** Cart item count and total, shown by the toolbar badge and the product screen. */
	public static int shoppingCarNum = 0;
	public static double shoppingCarPrice = 0;

	public Toolbar mToolBar = null;
	public Tencent mTencent = null;
	public OSSService ossService = null;
	public LocationClient mLocationClient = null;

	private TextView mToolBarText = null;
	private BroadcastReceiver mFinishOtherReceiver = null;
	/** Open MainActivity instances, for hasMainActivity. */
	private static int sMainActivityCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this instanceof MainActivity) {
			sMainActivityCount++;
		}
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		ossService = OSSServiceProvider.getService();
		mLocationClient = new LocationClient(getApplicationContext());
		// the city is needed for the weather, so ask for the address with the fix
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this instanceof MainActivity) {
			sMainActivityCount--;
		}
		if (mFinishOtherReceiver != null) {
			unregisterReceiver(mFinishOtherReceiver);
			mFinishOtherReceiver = null;
		}
	}

	@Override
	public BaseActivity getActivity() {
		return this;
	}

	/**
	 * Makes the layout's toolbar (layout_toolbar) the action bar. Its navigation button acts as
	 * back, so a screen that shows the up arrow closes the way its back key does.
	 */
	public void addToolBarSupport() {
		mToolBar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolBar != null) {
			setSupportActionBar(mToolBar);
			mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	/**
	 * The toolbar with only a centred title (the activity title), as on the main screen.
	 */
	public void addToolBarSupportOnlyText() {
		addToolBarSupport();
		mToolBarText = (TextView) findViewById(R.id.tv_toolbar_only_text);
		if (mToolBarText != null) {
			mToolBarText.setText(getTitle());
			mToolBarText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (mToolBarText != null) {
			mToolBarText.setText(title);
		}
	}

	public void showToolBarSupportOnlyText() {
		setToolBarVisibility(View.VISIBLE);
	}

	public void hideToolBarSupportOnlyText() {
		setToolBarVisibility(View.GONE);
	}

	private void setToolBarVisibility(int visibility) {
		if (mToolBar != null) {
			mToolBar.setVisibility(visibility);
		}
		View driver = findViewById(R.id.toolbar_driver);
		if (driver != null) {
			driver.setVisibility(visibility);
		}
	}

	public void hideToolBarDriver() {
		View driver = findViewById(R.id.toolbar_driver);
		if (driver != null) {
			driver.setVisibility(View.GONE);
		}
	}

	/**
	 * Login stores the user id in JPrefence and logout clears it.
	 */
	public boolean isLogin() {
		return !TextUtils.isEmpty(JPrefence.getInstance(getApplicationContext()).getProperty("user_id"));
	}

	public void toLogin() {
		toActivity(LoginActivity.class, null);
	}

	/**
	 * The logged-in user's row saved at login; null when nobody is logged in.
	 */
	public UserInfo getCurrentUser() {
		String uid = JPrefence.getInstance(getApplicationContext()).getProperty("user_id");
		if (TextUtils.isEmpty(uid)) {
			return null;
		}
		return new Select().from(UserInfo.class).where("_id=?", uid).executeSingle();
	}

	public DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.showImageForEmptyUri(R.drawable.ic_stub);
		builder.showImageOnFail(R.drawable.ic_stub);
		builder.showImageOnLoading(R.drawable.ic_stub);
		return builder.build();
	}

	/**
	 * Closes this screen when an order is done or given up (the bare "_FINISH_OTHER" broadcast that
	 * OrderConfirmActivity sends).
	 */
	public void registerOtherFinishAction() {
		if (mFinishOtherReceiver == null) {
			mFinishOtherReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					finish();
				}
			};
			registerReceiver(mFinishOtherReceiver, new IntentFilter(ACTION_FINISH_OTHER));
		}
	}

	/**
	 * False when the screen was opened on its own (e.g. from a notification) with no MainActivity
	 * below it.
	 */
	public boolean hasMainActivity() {
		return sMainActivityCount > 0;
	}

	/**
	 * Puts the QQ login answer (access_token, expires_in, openid) on mTencent.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up ossService for an upload: requests are signed by the server (Socketv2/getToken).
	 * Runs on the upload's worker thread.
	 */
	public void initOssServices() {
		ossService.setApplicationContext(getApplicationContext());
		ossService.setGlobalDefaultHostId("oss-cn-qingdao-a.aliyuncs.com");
		ossService.setGlobalDefaultACL(AccessControlList.PRIVATE);
		ossService.setAuthenticationType(AuthenticationType.ORIGIN_AKSK);
		ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {
			@Override
			public String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource) {
				String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + resource;
				return getOssToken(content);
			}
		});
		ossService.setCustomStandardTimeWithEpochSec(System.currentTimeMillis() / 1000);
		ClientConfiguration conf = new ClientConfiguration();
		conf.setConnectTimeout(15 * 1000);
		conf.setSocketTimeout(15 * 1000);
		conf.setMaxConnections(50);
		ossService.setClientConfiguration(conf);
	}

	/**
	 * The server's signature of the request text, the data of Socketv2/getToken; null on failure.
	 */
	private String getOssToken(String content) {
		try {
			HttpPost httpRequest = new HttpPost("http://api.shop.example/index.php?m=Socketv2&a=getToken");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("content", content));
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
				return new JSONObject(result).getString("data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches the timeline contacts (times/contacts), stores them as this user's rows with their
	 * index letters, then calls back; the callback reads them from the table.
	 */
	public void getUserContcats(final OnRequestCallBack callBack) {
		addPostRequest("http://shop.api.giftserver.example/index.php?m=times&a=contacts", null, new OnRequestCallBack() {

			@Override
			public void onStart() {
				if (callBack != null) {
					callBack.onStart();
				}
			}

			@Override
			public void onComplete(String json) {
				JSONParser<ContcatsInfo> parser = new JSONParser<ContcatsInfo>(
						new TypeToken<ArrayList<ContcatsInfo>>() {
						}.getType(), json);
				try {
					ArrayList<ContcatsInfo> list = parser.doParseToList();
					UserInfo user = getCurrentUser();
					// an empty answer keeps the stored contacts, as MsgFragment does
					if (list != null && list.size() > 0 && user != null) {
						new Delete().from(ContcatsInfo.class).execute();
						for (ContcatsInfo info : list) {
							if (info != null) {
								info.uid = user.id;
								setUserHeader(info);
								info.save();
							}
						}
					}
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				if (callBack != null) {
					callBack.onComplete(json);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (callBack != null) {
					callBack.onError(error);
				}
			}
		});
	}

	/**
	 * The index letter of a contact from its shown name (remark, else nickname): the upper-case
	 * initial of the first character's pinyin, the letter itself for A-Z, "#" for anything else.
	 */
	public void setUserHeader(ContcatsInfo info) {
		String str = info.getShowName();
		info.head = "#";
		if (!TextUtils.isEmpty(str) && !Character.isDigit(str.charAt(0))) {
			String pinyin = pinyin(str.charAt(0));
			char head = pinyin != null ? pinyin.toUpperCase().charAt(0) : str.substring(0, 1).toUpperCase().charAt(0);
			if (head >= 'A' && head <= 'Z') {
				info.head = "" + head;
			}
		}
	}

	/**
	 * The first pinyin reading of a Chinese character, or null (Latin letters, digits, symbols).
	 */
	public String pinyin(char c) {
		String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(c);
		return pinyinArray == null ? null : pinyinArray[0];
	}

	public void sendActionBroadcast(String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		sendBroadcast(intent);
	}
}
