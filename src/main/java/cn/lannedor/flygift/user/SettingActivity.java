/*
 * Shows the settings screen, where tapping a row opens feedback, loads the about page, checks for
 * an update, dials the hotline, or asks to sign out. onCreate builds the rows, routes every tap
 * through one id-switched listener, and starts a request that fills the hotline number. The update
 * check stores the server's download URL in a field, compares version strings, and shows a dialog
 * whose OK button hands that URL to DownloadServer. Signing out clears the stored user id and the
 * UserInfo table, sends a broadcast and closes the screen.
 */
package cn.lannedor.flygift.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ServiceInfo;
import cn.lannedor.flygift.bean.SoftInfo;
import cn.lannedor.flygift.bean.UserInfo;
import cn.lannedor.flygift.download.DownloadServer;

import com.activeandroid.query.Delete;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JPrefence;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity
{

	/**
	 * Holds the hotline number written by getService; callUs dials whatever text it holds, so
	 * before that request returns it dials the layout's initial text.
	 */
	private TextView	tv_phone	= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initView();
		// Must run after initView, because its callback writes into tv_phone.
		getService();
	}

	private void initView()
	{
		addToolBarSupport();
		getSupportActionBar().setTitle(R.string.action_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		RelativeLayout rl_about_us = (RelativeLayout) findViewById(R.id.rl_setting_about_us);
		RelativeLayout rl_feelback = (RelativeLayout) findViewById(R.id.rl_setting_feelback);
		RelativeLayout rl_update = (RelativeLayout) findViewById(R.id.rl_setting_update);
		RelativeLayout rl_call = (RelativeLayout) findViewById(R.id.rl_setting_call);
		tv_phone = (TextView) findViewById(R.id.tv_setting_phone);
		View rl_logout = findViewById(R.id.rl_setting_logout);
		rl_about_us.setOnClickListener(mylistener);
		rl_feelback.setOnClickListener(mylistener);
		rl_update.setOnClickListener(mylistener);
		rl_logout.setOnClickListener(mylistener);
		rl_call.setOnClickListener(mylistener);

		// The logout row is shown only for a signed-in user, so alertLogout can only be reached
		// while isLogin() is true.
		if (!isLogin())
		{
			rl_logout.setVisibility(View.GONE);
		}
		else
		{
			rl_logout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One handler for all five rows, dispatched by view id; ids not listed fall through to default
	 * and do nothing.
	 */
	View.OnClickListener	mylistener	= new View.OnClickListener()
								{

									@Override
									public void onClick(View view)
									{
										switch (view.getId())
										{
											case R.id.rl_setting_feelback:
												toActivity(FeedbackActivity.class, null);
												break;
											case R.id.rl_setting_about_us:
												showAbout();
												break;
											case R.id.rl_setting_update:
												checkUpdate();
												break;
											case R.id.rl_setting_call:
												callUs();
												break;
											case R.id.rl_setting_logout:
												alertLogout();
												break;
											default:
												break;
										}

									}
								};

	private void toPlayIntro()
	{
		Bundle bundle = new Bundle();
		bundle.putString("webViewActivity:title", getString(R.string.play_intro));
		bundle.putString("webViewActivity:url", "http://m.shop.example/index.php?a=playhelp");
		toActivity(WebViewActivity.class, bundle);
	}

	public void alertLogout()
	{
		// Only the positive button leads to logout; any other button just closes the dialog.
		ShowMessage.showDialog(getActivity(), -1, getString(R.string.waring), getString(R.string.confirm_logout), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case AlertDialog.BUTTON_POSITIVE:
						logout();
						break;
					default:
						break;
				}
			}
		});
	}

	private void logout()
	{
		// Local sign-out runs in onStart, as the request begins, so it does not wait for or depend
		// on the server's answer; onError and onComplete are empty.
		addPostRequest("http://api.shop.example/index.php?m=User&a=logout", null, new OnRequestCallBack() {

			@Override
			public void onStart()
			{
				// Clears the stored user id, deletes every UserInfo row, broadcasts the logout
				// action for other components, then finishes this screen.
				JPrefence.getInstance(getApplication()).setProperty("user_id", "");
				new Delete().from(UserInfo.class).execute();
				ShowMessage.toastMsg(getActivity(), R.string.logout_success);
				Intent intent = new Intent("cn.lannedor.flygift.logout");
				sendBroadcast(intent);
				finish();
			}

			@Override
			public void onError(VolleyError error)
			{
			}

			@Override
			public void onComplete(String jsonstr)
			{
			}
		});
	}

	/**
	 * Set from the server reply in checkUpdate and read later by downloadApk, so the download uses
	 * the URL from the most recent check.
	 */
	private String	mDownloadUrl	= null;

	public void showAbout()
	{
		// Fetches the about text and opens it in WebViewActivity as inline data rather than as a
		// URL.
		addPostRequest("http://api.shop.example/index.php?m=Socket&a=getAgreement", null, new OnRequestCallBack() {

			@Override
			public void onStart()
			{
				if (mLoadDialog != null)
				{
					mLoadDialog.show();
				}
			}

			@Override
			public void onError(VolleyError error)
			{
				if (mLoadDialog != null)
				{
					mLoadDialog.dismiss();
				}
			}

			@Override
			public void onComplete(String jsonstr)
			{
				if (mLoadDialog != null)
				{
					mLoadDialog.dismiss();
				}
				try
				{
					// Throws NetReqException for a reply it rejects, which skips opening the page;
					// the failure is only printed.
					JSONParser.parserHeadOnly(jsonstr);
					try
					{
						JSONObject obj = new JSONObject(jsonstr);
						// Expects the reply shaped as {"data":{"about":...}}; a missing key throws
						// JSONException and no page opens.
						String val = obj.getJSONObject("data").getString("about");
						Bundle bundle = new Bundle();
						bundle.putString("webViewActivity:title", getString(R.string.about_us));
						bundle.putString("webViewActivity:data", val);
						toActivity(WebViewActivity.class, bundle);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				catch (NetReqException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void checkUpdate()
	{
		addGetRequest("http://api.shop.example/index.php?m=Socketv2&a=getServerVersion", null, new OnRequestCallBack() {

			@Override
			public void onStart()
			{
				if (mLoadDialog != null)
				{
					mLoadDialog.show();
				}
			}

			@Override
			public void onError(VolleyError error)
			{
				if (mLoadDialog != null)
				{
					mLoadDialog.dismiss();
				}
				ShowMessage.toastMsg(getActivity(), R.string.network_error);
			}

			@Override
			public void onComplete(String jsonstr)
			{
				// Parses the reply into SoftInfo; a null result ends quietly, after the loading
				// dialog is dismissed below.
				JSONParser<SoftInfo> parser = new JSONParser<SoftInfo>(new TypeToken<SoftInfo>() {
				}.getType(), jsonstr);
				try
				{
					SoftInfo info = parser.doParse();
					if (info != null)
					{
						try
						{
							// The installed versionName is compared with info.version; a
							// non-numeric part makes isNewVersion throw NumberFormatException,
							// caught below.
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							if (pInfo != null)
							{
								mDownloadUrl = info.url;
								// 检查版本号
								if (SettingActivity.this.isNewVersion(info.version, pInfo.versionName))
								{
									DLog.i("new version : " + info.version);
									showDialogUpate(info);
								}
								else
								{
									ShowMessage.toastMsg(getActivity(), R.string.last_version);
								}
							}
						}
						catch (PackageManager.NameNotFoundException | NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
				}
				catch (NetReqException e)
				{
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
				// Dismissed after parsing on every path through onComplete, including a parse
				// failure.
				if (mLoadDialog != null)
				{
					mLoadDialog.dismiss();
				}
			}
		});
	}

	// Compares dotted version strings part by part; a longer new version with an equal prefix counts as newer
	private boolean isNewVersion(String newVersion, String oldVersion)
	{
		// Example: "1.2.10" against "1.2.9" returns true at index 2 (10 > 9); "1.2.1" against
		// "1.2" passes two equal parts and returns true on the extra part; "1.2" against "1.2.0"
		// returns false.
		String[] vs = newVersion.split("\\.");
		String[] ovs = oldVersion.split("\\.");
		if (vs != null && ovs != null)
		{
			int max = Math.max(vs.length, ovs.length);
			int min = Math.min(vs.length, ovs.length);
			for (int i = 0; i < max; i++)
			{
				if (i < min)
				{
					int newv = Integer.valueOf(vs[i]);
					int oldv = Integer.valueOf(ovs[i]);
					if (newv > oldv)
					{
						return true;
					}
					else if (newv < oldv)
					{
						return false;
					}
				}
				else
				{
					// Reached at the first index past the shorter array; the version with more
					// parts wins, so a trailing ".0" still counts as newer.
					if (vs.length == max)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
		}
		// Equal versions of the same length leave the loop without returning and land here as not
		// newer.
		return false;
	}

	private AlertDialog	mAlertDialog	= null;

	/**
	 * Builds the update prompt with the server's intro text; both buttons share the listener field
	 * below.
	 */
	private void showDialogUpate(final SoftInfo info)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), -1);
		builder.setTitle(getString(R.string.new_update));
		builder.setMessage(info.intro);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setPositiveButton(android.R.string.ok, listener);
		mAlertDialog = builder.create();
		mAlertDialog.show();
		// Only taps outside are blocked; the back key and the Cancel button still cancel the
		// dialog and reach the cancel listener.
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				// When mastbe is "1", declining the update ends the whole application rather than
				// just the dialog.
				if (info.mastbe.equals("1"))
				{
					finishApplication();
				}
			}
		});
	}

	DialogInterface.OnClickListener	listener	= new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														switch (which)
														{
															case AlertDialog.BUTTON_POSITIVE:
																downloadApk();
																break;
															case AlertDialog.BUTTON_NEGATIVE:
																// Calls cancel instead of dismiss so the cancel
																// listener runs and the mastbe check applies.
																dialog.cancel();
																break;
															default:
																break;
														}
													}
												};

	private void downloadApk()
	{
		Intent updateIntent = new Intent(getActivity(), DownloadServer.class);
		// Passes the stored URL under the "data" extra; if no check has succeeded yet, the extra
		// is null.
		updateIntent.putExtra("data", mDownloadUrl);
		getActivity().startService(updateIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar's up arrow closes this screen; the event is still passed to the superclass.
		if (item.getItemId() == android.R.id.home)
		{
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void callUs()
	{
		// Builds a tel: URI from the shown text and opens the dialer without placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tv_phone.getText()));
		startActivity(intent);
	}

	private void getService()
	{
		// Request errors are ignored, leaving the phone text as it was.
		addGetRequest("http://api.shop.example/index.php?m=Socketv2&a=getServices", null, new OnRequestCallBack() {

			@Override
			public void onStart()
			{
			}

			@Override
			public void onError(VolleyError error)
			{
			}

			@Override
			public void onComplete(String jsonstr)
			{
				JSONParser<ServiceInfo> parser = new JSONParser<ServiceInfo>(new TypeToken<ServiceInfo>() {
				}.getType(), jsonstr);
				try
				{
					ServiceInfo info = parser.doParse();
					if (info != null)
					{
						JPrefence.getInstance(getActivity()).getProperty("hot_link");
						// Shows the hotline from the parsed ServiceInfo, which callUs then dials.
						tv_phone.setText(info.hotline);
					}
				}
				catch (NetReqException e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
