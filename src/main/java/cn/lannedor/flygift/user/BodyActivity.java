/*
 * Shows and edits the current user's height, weight, bust, waistline and hipline. Tapping a row
 * opens ChoiceActivity with a title and a list of whole-number choices, tagged with a request
 * code. The picked value comes back in onActivityResult, is shown at once and is posted to the
 * server by setBodyInfo. Only after the server accepts it is the matching column of the local
 * UserInfo row updated, and setUserInfo then redraws every row from storage.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.UserInfo;

import com.activeandroid.query.Update;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class BodyActivity extends BaseActivity {

	/**
	 * These request codes tell onActivityResult which measurement came back, so each must stay
	 * distinct.
	 */
	public static final int REQUEST_BODY_HEIGHT = 0x11;
	public static final int REQUEST_BODY_WEIGHT = 0x22;
	public static final int REQUEST_BODY_BUST = 0x44;
	public static final int REQUEST_BODY_WAIST = 0x33;
	public static final int REQUEST_BODY_HIPS = 0x55;
	private RelativeLayout rl_hight = null;
	private RelativeLayout rl_weight = null;
	private RelativeLayout rl_bust = null;
	private RelativeLayout rl_waistline = null;
	private RelativeLayout rl_hips = null;
	private TextView tv_hight = null;
	private TextView tv_weight = null;
	private TextView tv_bust = null;
	private TextView tv_waistline = null;
	private TextView tv_hips = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_body);
		initView();
		setUserInfo();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setTitle(getString(R.string.body_param));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		rl_bust = (RelativeLayout) findViewById(R.id.rl_body_bust);
		rl_weight = (RelativeLayout) findViewById(R.id.rl_body_weight);
		rl_waistline = (RelativeLayout) findViewById(R.id.rl_body_waistline);
		rl_hight = (RelativeLayout) findViewById(R.id.rl_body_hight);
		rl_hips = (RelativeLayout) findViewById(R.id.rl_body_hips);
		tv_bust = (TextView) findViewById(R.id.tv_body_bust);
		tv_hight = (TextView) findViewById(R.id.tv_body_hight);
		tv_hips = (TextView) findViewById(R.id.tv_body_hips);
		tv_waistline = (TextView) findViewById(R.id.tv_body_waistline);
		tv_weight = (TextView) findViewById(R.id.tv_body_weight);

		rl_hips.setOnClickListener(listener);
		rl_hight.setOnClickListener(listener);
		rl_waistline.setOnClickListener(listener);
		rl_bust.setOnClickListener(listener);
		rl_weight.setOnClickListener(listener);
	}

	/**
	 * A row is filled only when its stored value is non-empty and not the literal string "null";
	 * otherwise the layout's default text stays.
	 */
	private void setUserInfo() {
		UserInfo info = getCurrentUser();
		if (info != null) {
			if (!TextUtils.isEmpty(info.bust) && !"null".equals(info.bust)) {
				tv_bust.setText(info.bust + getString(R.string.body_unit));
			}
			if (!TextUtils.isEmpty(info.weight) && !"null".equals(info.weight)) {
				tv_weight.setText(info.weight + getString(R.string.weight_unit));
			}
			if (!TextUtils.isEmpty(info.waistline) && !"null".equals(info.waistline)) {
				tv_waistline.setText(info.waistline + getString(R.string.body_unit));
			}
			if (!TextUtils.isEmpty(info.hipline) && !"null".equals(info.hipline)) {
				tv_hips.setText(info.hipline + getString(R.string.body_unit));
			}
			if (!TextUtils.isEmpty(info.height) && !"null".equals(info.height)) {
				tv_hight.setText(info.height + getString(R.string.body_unit));
			}
		}
	}

	/**
	 * Builds the ChoiceActivity extras: "choice:activity:title" holds the heading with its unit
	 * and "choice:activity:data" holds the inclusive range of options.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			int request_code = 0;
			switch (v.getId()) {
			case R.id.rl_body_hight:
				bundle.putString("choice:activity:title", getString(R.string.hight) + getString(R.string.body_unit));
				bundle.putStringArrayList("choice:activity:data", getListData(120, 240));
				request_code = REQUEST_BODY_HEIGHT;
				break;
			case R.id.rl_body_weight:
				bundle.putString("choice:activity:title", getString(R.string.weight) + getString(R.string.weight_unit));
				bundle.putStringArrayList("choice:activity:data", getListData(20, 180));
				request_code = REQUEST_BODY_WEIGHT;
				break;
			case R.id.rl_body_bust:
				bundle.putString("choice:activity:title", getString(R.string.bust) + getString(R.string.body_unit));
				bundle.putStringArrayList("choice:activity:data", getListData(40, 140));
				request_code = REQUEST_BODY_BUST;
				break;
			case R.id.rl_body_waistline:
				bundle.putString("choice:activity:title", getString(R.string.waistline) + getString(R.string.body_unit));
				bundle.putStringArrayList("choice:activity:data", getListData(30, 90));
				request_code = REQUEST_BODY_WAIST;
				break;
			case R.id.rl_body_hips:
				bundle.putString("choice:activity:title", getString(R.string.hips) + getString(R.string.body_unit));
				bundle.putStringArrayList("choice:activity:data", getListData(40, 140));
				request_code = REQUEST_BODY_HIPS;
				break;
			}
			toActivityForResult(ChoiceActivity.class, bundle, request_code);
		}
	};

	/**
	 * Returns every integer from start to end inclusive as strings; for example, (30, 90) yields
	 * 61 entries, "30" through "90". If end is less than start the list is empty.
	 */
	private ArrayList<String> getListData(int start, int end) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i <= (end - start); i++) {
			list.add((start + i) + "");
		}
		return list;
	}

	/**
	 * A cancelled pick or a missing intent is ignored. The text is updated before the server
	 * replies, so the screen shows the new value even if saving fails.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			String result = data.getStringExtra("data");
			switch (requestCode) {
			case REQUEST_BODY_HEIGHT:
				tv_hight.setText(result + getString(R.string.body_unit));
				// The key is both the server parameter name and the UserInfo column that
				// updateUserInfo writes later.
				setBodyInfo("height", result);
				break;
			case REQUEST_BODY_WEIGHT:
				tv_weight.setText(result + getString(R.string.weight_unit));
				setBodyInfo("weight", result);
				break;
			case REQUEST_BODY_WAIST:
				tv_waistline.setText(result + getString(R.string.body_unit));
				setBodyInfo("waistline", result);
				break;
			case REQUEST_BODY_BUST:
				tv_bust.setText(result + getString(R.string.body_unit));
				setBodyInfo("bust", result);
				break;
			case REQUEST_BODY_HIPS:
				tv_hips.setText(result + getString(R.string.body_unit));
				setBodyInfo("hipline", result);
				break;
			}
		}
	}

	/**
	 * Posts a single field. onComplete checks the response header, updating the local row on
	 * success and showing the server's message as a toast on failure; network errors are silent.
	 */
	private void setBodyInfo(final String key, final String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		addPostRequest("http://shop.api.example/index.php?m=User&a=setUserinfo", params, new OnRequestCallBack() {
			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(String json) {
				try {
					JSONParser.parserHeadOnly(json);
					updateUserInfo(key, value);
				} catch (NetReqException e) {
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
			}

			@Override
			public void onError(VolleyError error) {

			}

		});
	}

	/**
	 * Writes the value straight into the UserInfo row whose _id matches the current user, then
	 * redraws the rows from storage. The key is concatenated into the SQL set clause, so it must
	 * be a real column name.
	 */
	private void updateUserInfo(String key, String value) {
		new Update(UserInfo.class).set(key + "=?", value).where("_id=?", getCurrentUser().id).execute();
		setUserInfo();
	}

}
