/*
 * Shows the comments for one article, whose id arrives in EXTRA_ID, and lets the user post a new
 * one. A MultiplePageLoader sends POST requests with ten items per page and calls back into
 * setAdapter. Posting goes through addPostRequest. On success, KitKat and newer show the new
 * comment at once as a list header built locally, while older versions reset the loader and load
 * again. Header views are kept in mHeadViews so the next rebind can remove them.
 */
package cn.lannedor.flygift.user;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.ReviewAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.ReviewInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 新闻评论
 * 
 */
public class ReviewActivity extends BaseActivity {

    public MultiplePageLoader<ReviewInfo> mLoader = null;
    private ReviewAdapter mAdapter = null;
    public static ListView mLV = null;
    private EditText et_text = null;
    private ImageButton ibtn_send = null;
    public String mId = "";

    private ArrayList<View> mHeadViews = null;
    public static final String EXTRA_ID = "reviewactivity:id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_review);
	// 获取参数
	mId = getIntent().getExtras().getString(EXTRA_ID);
	// 初始化标题栏
	addToolBarSupport();
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	// initView must run before the loader is created, because the loader is handed mLV and mLV is
	// only assigned inside initView.
	initView();

	mLoader = new MultiplePageLoader<ReviewInfo>(getActivity(),
		"http://shop.api.example/index.php?m=Socketv2&a=articlecommentList", mLV) {

	    @Override
	    public void setAdapter(ArrayList<ReviewInfo> data) {
		ReviewActivity.this.setAdapter(data);
	    }

	    public Type getTypeToken() {
		return new TypeToken<MultipleDataInfo<ReviewInfo>>() {
		}.getType();
	    }

	};
	mLoader.setPageLimit(10);
	mLoader.setEmptyIcon(R.drawable.ic_emptry_review);
	mLoader.setEmptyText(getText(R.string.no_reveiw));

	HashMap<String, String> params = new HashMap<String, String>();
	params.put("article_id", mId);
	mLoader.setGetRequest(false);
	mLoader.setParams(params);
    }

    @Override
    protected void onResume() {
	super.onResume();
	// A load runs when nothing has been fetched yet or the last result was empty. Otherwise the
	// data already held is rebound.
	if (mLoader.getData() == null || mLoader.getData().size() == 0) {
	    mLoader.load();
	} else {
	    setAdapter(mLoader.getData());
	}
    }

    private void initView() {
	mLV = (ListView) findViewById(R.id.lv_review);
	et_text = (EditText) findViewById(R.id.et_review_text);
	ibtn_send = (ImageButton) findViewById(R.id.ibtn_review_send);

	ibtn_send.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		String text = et_text.getText().toString();
		// Empty input is rejected with a toast before any login check. A user who is not logged in
		// is sent to login, and the typed text stays in the field.
		if (TextUtils.isEmpty(text)) {
		    ShowMessage.toastMsg(getActivity(), R.string.review_no_null);
		    return;
		}
		if (isLogin()) {
		    sendReview();
		} else {
		    toLogin();
		}
	    }
	});
    }

    private void setAdapter(ArrayList<ReviewInfo> data) {
	// Headers added by addReviewInfo are removed before every rebind. Locally shown comments
	// therefore last only until the loader next delivers data.
	if (mLV.getHeaderViewsCount() > 0) {
	    if (mHeadViews != null) {
		for (View view : mHeadViews) {
		    mLV.removeHeaderView(view);
		}
	    }
	}
	// The adapter is built once, over the first data list. Later calls only notify it.
	if (mAdapter == null) {
	    mAdapter = new ReviewAdapter(getActivity(), data);
	    mLV.setAdapter(mAdapter);
	} else {
	    mAdapter.notifyDataSetChanged();
	}
    }

    private void sendReview() {
	HashMap<String, String> params = new HashMap<String, String>();
	params.put("info", et_text.getText().toString());
	params.put("article_id", mId);
	addPostRequest("http://shop.api.example/index.php?m=Socketv2&a=addArticlecomment", params,
		new OnRequestCallBack() {

	    @SuppressLint("NewApi")
	    @Override
	    public void onStart() {
		if (mLoadDialog != null) {
		    mLoadDialog.show();
		}
	    }

	    @SuppressLint("NewApi")
	    @Override
	    public void onComplete(String json) {
		if (mLoadDialog != null) {
		    mLoadDialog.dismiss();
		}
		try {
		    // If parserHeadOnly throws NetReqException, none of the updates below run. The
		    // exception message is toasted and the typed text is kept.
		    JSONParser.parserHeadOnly(json);
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ReviewInfo info = new ReviewInfo();
			info.article_id = mId;
			// The time is stored as whole seconds in a string, e.g. 1234567 ms becomes "1234".
			// addReviewInfo scales it back to milliseconds for display.
			info.add_time = (System.currentTimeMillis() / 1000) + "";
			info.avatar = getCurrentUser().avatar;
			info.info = et_text.getText().toString();
			info.uname = getCurrentUser().nickname;
			addReviewInfo(info);
			et_text.setText(null);
		    } else {
			// Older versions skip the local header and instead reload the list through the loader
			// after clearing the input.
			et_text.setText(null);
			if (mLoader != null) {
			    mLoader.reset();
			    mLoader.load();
			}
		    }
		    ShowMessage.toastMsg(getActivity(), R.string.send_review_success);
		} catch (NetReqException e) {
		    e.printStackTrace();
		    ShowMessage.toastMsg(getActivity(), e.getMessage());
		}
	    }

	    @SuppressLint("NewApi")
	    @Override
	    public void onError(VolleyError error) {
		if (mLoadDialog != null) {
		    mLoadDialog.dismiss();
		}
		ShowMessage.toastMsg(getActivity(), R.string.network_error);
	    }
	});
    }

    private void addReviewInfo(ReviewInfo info) {
	// With no comments loaded there is no list to place the header above. The loader fetches
	// instead, and no header is added for this comment.
	if (mLoader.getData() == null || mLoader.getData().size() == 0) {
	    mLoader.load();
	} else {
	    if (info != null) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_review_item, null);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_review_item_name);
		TextView tv_content = (TextView) view.findViewById(R.id.tv_review_item_content);
		TextView tv_time = (TextView) view.findViewById(R.id.tv_review_item_time);
		CircleImageView civ = (CircleImageView) view.findViewById(R.id.civ_review_item_avert);

		tv_content.setText(info.info);
		tv_name.setText(info.uname);
		// add_time holds seconds, so the parsed value is multiplied by 1000 before it is passed to
		// getLessDateTime.
		long time = TextUtils.isEmpty(info.info) ? 0 : Long.parseLong(info.add_time);
		ImageLoader.getInstance().displayImage(info.avatar, civ, getDisplayImageOptions());
		tv_time.setText(TimeUtils.getLessDateTime(time * 1000));
		if (mHeadViews == null) {
		    mHeadViews = new ArrayList<View>();
		}
		mHeadViews.add(view);
		// Each new comment becomes one more header, so comments posted in one session appear in
		// posting order above the loaded list.
		mLV.addHeaderView(view);
	    }
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	if (item.getItemId() == android.R.id.home) {
	    // The caller receives RESULT_OK whether the screen is left through the toolbar home button
	    // or through back.
	    setResult(RESULT_OK);
	    finish();
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
	setResult(RESULT_OK);
	super.onBackPressed();
	finish();
    }
}
