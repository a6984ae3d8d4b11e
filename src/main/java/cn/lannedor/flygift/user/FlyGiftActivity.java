/*
 * Lets the user pick gift tags and returns the chosen list to the caller. Tag data comes from
 * FlyGiftApplication.mFlygift when set. Otherwise it is fetched with a POST and parsed off the
 * main thread, then passed to FlyGiftView together with any list the caller sent. When the view
 * reports completion, the selected options go back under the same DATA key with RESULT_OK.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.app.FlyGiftApplication;
import cn.lannedor.flygift.bean.FlyGiftInfo;
import cn.lannedor.flygift.bean.QuestenOptions;
import cn.lannedor.flygift.widget.FlyGiftView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class FlyGiftActivity extends BaseActivity {
	public static final String DATA = "flygiftactivity:data";
	private static final int REQUEST_CODE = 0x44;
	private FlyGiftView mFlyGiftView = null;
	private FlyGiftInfo mFlyGift = null;
	private int position = 0;
	/**
	 * List from the caller's DATA extra, passed to FlyGiftView together with the tag data.
	 */
	private ArrayList<QuestenOptions> mSelectList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fly_gift);
		// initView must run first so mFlyGiftView exists, and getIntentData must run before
		// setData so the caller's list is passed.
		initView();
		getIntentData();
		registerOtherFinishAction();
		// Uses the app-wide data when present, otherwise fetches it; fetched data is kept only in
		// this activity's field, not written back.
		mFlyGift = FlyGiftApplication.mFlygift;
		if (mFlyGift == null) {
			getData();
		} else {
			mFlyGiftView.setData(mFlyGift, mSelectList);
		}
	}

	private void getIntentData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mSelectList = bundle.getParcelableArrayList(DATA);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setTitle(getString(R.string.choice_label));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mFlyGiftView = (FlyGiftView) findViewById(R.id.flygift_view);
		mFlyGiftView.setCompleteListener(new FlyGiftView.onCompleteListener() {

			@Override
			public void complete(ArrayList<QuestenOptions> selectList) {
				showFlyGift(selectList);
			}
		});
	}

	/**
	 * 返回选中的标签并关闭页面
	 */
	private void showFlyGift(ArrayList<QuestenOptions> selectList) {
		Bundle bundle = new Bundle();
		// The caller reads the chosen list back under the same DATA key it passed in.
		bundle.putParcelableArrayList(DATA, selectList);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}

	private void getData() {
		if (this != null) {
			addPostRequest("http://shop.api.example/index.php?m=Gift&a=giftTagsV2", null, new OnRequestCallBack() {

				@Override
				public void onStart() {
					if (mLoadDialog != null) {
						mLoadDialog.show();
					}
				}

				@Override
				public void onComplete(String json) {
					// The load dialog shown in onStart stays up until parsing ends in
					// onPostExecute.
					paserData(json);
				}

				@Override
				public void onError(VolleyError error) {
					if (mLoadDialog != null) {
						mLoadDialog.dismiss();
					}
					ShowMessage.toastMsg(getActivity(), R.string.network_error);
				}
			});
		}
	}

	/**
	 * 解析数据
	 * 
	 * @param json
	 */
	private void paserData(String json) {
		new AsyncTask<String, Void, FlyGiftInfo>() {

			@Override
			protected FlyGiftInfo doInBackground(String... json) {
				JSONParser<FlyGiftInfo> parser = new JSONParser<FlyGiftInfo>(new TypeToken<FlyGiftInfo>() {
				}.getType(), json[0]);
				try {
					// This runs off the main thread, so a parse error's message is posted to the
					// UI thread for the toast.
					mFlyGift = parser.doParse();
				} catch (final NetReqException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ShowMessage.toastMsg(getActivity(), e.getMessage());
						}
					});
				}
				return mFlyGift;
			}

			protected void onPostExecute(FlyGiftInfo result) {
				super.onPostExecute(result);
				// On a failed parse mFlyGift stays null and the view stays empty, but the dialog
				// is still closed.
				if (mFlyGift != null) {
					mFlyGiftView.setData(mFlyGift, mSelectList);
				}
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			};
		}.execute(json);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK for REQUEST_CODE resets the tag view.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			mFlyGiftView.reset();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
