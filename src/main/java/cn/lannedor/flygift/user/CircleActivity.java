/*
 * Shows one conversation keyed by its tid: the title comes from the stored contact row, the
 * background from the stored conversation row, and the posts from a MultiplePageLoader that pages
 * timesList with the tid as its parameter. The toolbar's send button and a tap on the background
 * open screens for a result, and onActivityResult either updates the background or reloads the
 * posts from the start. mTID must be read before initView, since every query and the loader's
 * parameters use it.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.CircleAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.HistoryMsg;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.NewMsgInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;

import com.activeandroid.query.Select;
import com.google.gson.reflect.TypeToken;
import com.lannedor.widget.URLImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One timeline conversation: its posts, newest first and paged, under the conversation's
 * background. Returns RESULT_OK after a post was sent or the background changed.
 */
public class CircleActivity extends BaseActivity {
	public static final String EXTRA_ID = "circle:tid";
	/**
	 * onActivityResult uses these request codes to tell the theme editor's answer from the post
	 * composer's.
	 */
	private static final int REQUEST_THEME = 0x41;
	private static final int REQUEST_SEND = 0x42;
	private String mTID = null;
	private ListView lv_circle = null;
	private URLImageView iv_bg = null;
	private MultiplePageLoader<NewMsgInfo> mLoader = null;
	private CircleAdapter mAdapter = null;
	/**
	 * The conversation's stored row from times/newMsgs; its img is the background.
	 */
	private HistoryMsg mHistory = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle);
		mTID = getIntent().getStringExtra(EXTRA_ID);
		initView();
		// The first page is requested only after initView has built the loader and set its tid
		// parameter.
		mLoader.load();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The built-in title is hidden; the custom view below carries the title and the send
		// button.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_right_btn, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_actionbar_title);
		TextView tv_send = (TextView) view.findViewById(R.id.tv_actionbar_right);
		ContcatsInfo info = new Select().from(ContcatsInfo.class).where("tid=?", mTID).executeSingle();
		if (info != null) {
			tv_title.setText(info.getShowName());
		} else {
			// With no contact row for this tid, the title falls back to the own-timeline text.
			tv_title.setText(R.string.my_timeline);
		}
		tv_send.setText(R.string.send_msg);
		tv_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(SendMsgActivity.EXTRA_ID, mTID);
				toActivityForResult(SendMsgActivity.class, bundle, REQUEST_SEND);
			}
		});
		getSupportActionBar().setCustomView(view);

		iv_bg = (URLImageView) findViewById(R.id.iv_circle_bg);
		mHistory = new Select().from(HistoryMsg.class).where("tid=?", mTID).executeSingle();
		// Without a stored row or image URL, the layout's own background stays.
		if (mHistory != null && !TextUtils.isEmpty(mHistory.img)) {
			iv_bg.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP).setUrl(mHistory.img);
		}
		iv_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The editor is given the background now on show, which may be one set earlier
				// from a theme result.
				bundle.putString(EditThemeActivity.EXTRA_DATA, iv_bg.getUrl());
				bundle.putString(EditThemeActivity.EXTRA_ID, mTID);
				toActivityForResult(EditThemeActivity.class, bundle, REQUEST_THEME);
			}
		});

		lv_circle = (ListView) findViewById(R.id.lv_circle);
		SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_circle);
		mLoader = new MultiplePageLoader<NewMsgInfo>(getActivity(), "http://shop.api.example/index.php?m=times&a=timesList", refreshLayout, lv_circle) {
			@Override
			public void setAdapter(ArrayList<NewMsgInfo> data) {
				// The passed list is ignored; setMyAdapter reads mLoader.getData() instead.
				setMyAdapter();
			}

			@Override
			public Type getTypeToken() {
				return new TypeToken<MultipleDataInfo<NewMsgInfo>>() {
				}.getType();
			}
		};
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", mTID);
		mLoader.setParams(params);
		mLoader.setEmptyText(getString(R.string.no_msg));
	}

	private void setMyAdapter() {
		// The loader keeps one list and refills it, so the adapter is built on it once.
		if (mAdapter == null) {
			mAdapter = new CircleAdapter(getActivity(), mLoader.getData(), new CircleAdapter.OnCallBack() {

				@Override
				public void showGift() {
					toActivity(MyGiftActivity.class, null);
				}
			}, mTID);
			lv_circle.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled answers are ignored, with no reload and no change to the result.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_THEME && data != null) {
			String path = data.getStringExtra("data");
			if (!TextUtils.isEmpty(path)) {
				iv_bg.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP).setUrl(path);
				// The new URL is saved on the conversation row so it shows on the next visit; with
				// no row it only shows now.
				if (mHistory != null) {
					mHistory.img = path;
					mHistory.save();
				}
			}
			// RESULT_OK is set even when no path came back.
			setResult(RESULT_OK);
		} else if (requestCode == REQUEST_SEND) {
			// reset then load refetches from the first page, so the newly sent post is included.
			mLoader.reset();
			mLoader.load();
			setResult(RESULT_OK);
		}
	}
}
