/*
 * Lists the articles of one channel, passed in through getIntance arguments, in a RecyclerView,
 * fetching five per page and appending pages as the user scrolls to the end. onCreate reads the
 * channel and registers a like-count receiver that onDestroy unregisters. getData sends a GET with
 * the channel id, page and limit; its callback merges the parsed page into mData according to
 * mLoadType, updates hasNextPage and the parent ChannelDetailActivity's article count, and sets or
 * clears isLoading so scroll events do not start a second request. onResume loads the first page
 * when nothing is held and otherwise rebinds.
 */
package cn.lannedor.flygift.user.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lannedor.flygift.adapter.ChannelArticleAdapter;
import cn.lannedor.flygift.bean.ChannelInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.NewsInfo;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.ChannelDetailActivity;
import cn.lannedor.flygift.user.NewsDetailActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.widget.EmptyView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 频道资源
 * 
 *
 */
public class ChannelArticleFragment extends BaseFragment {
	/** 第一次 */
	public static final int LOAD_TYPE_FIRST = 1;
	/** 刷新 */
	public static final int LOAD_TYPE_REFRESH = 2;
	/** 加载更多 */
	public static final int LOAD_TYPE_MORE = 3;
	/**
	 * Set before each getData call; decides whether results replace or extend mData, whether the
	 * loading dialog appears, and whether empty and error views are shown.
	 */
	private int mLoadType = LOAD_TYPE_FIRST;
	private View mView = null;
	private RecyclerView mRecyclerView = null;
	private LinearLayoutManager mLayoutManager = null;
	private EmptyView mEmptyView = null;
	private ArrayList<NewsInfo> mData = null;
	/**
	 * Taken from the response's nextpage field, where 1 means more pages exist.
	 */
	private boolean hasNextPage = false;
	/**
	 * Page number sent to the server, starting at 1; raised before a load-more and lowered again
	 * if that request fails.
	 */
	private int mPage = 1;
	private ChannelArticleAdapter mAdapter = null;
	private ChannelDetailActivity mParentActivity = null;
	private ChannelInfo mInfo = null;
	/**
	 * True from the request's onStart until onComplete or onError.
	 */
	private boolean isLoading = false;

	/**
	 * Both extras, "data" (the new like count) and "id", must be present or the broadcast is
	 * ignored.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			String likeNum = null;
			String id = null;
			if (data != null) {
				likeNum = data.getString("data");
				id = data.getString("id");
			}
			if (intent.getAction().equals("cn.lannedor.feili.user.like")) {
				if (likeNum == null || id == null)
					return;
				updateLikeNum(id, likeNum);
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_channel_article, null);
			initView();
		} else {
			container.removeView(mView);
		}
		return mView;
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Stores the channel under "data", which onCreate reads back into mInfo; getData reads
	 * mInfo.id, so a channel is needed.
	 */
	public static Fragment getIntance(ChannelInfo info) {
		ChannelArticleFragment fragment = new ChannelArticleFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("data", info);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mInfo = bundle.getParcelable("data");
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.lannedor.feili.user.like");
		getActivity().registerReceiver(mReceiver, filter);
	}

	/**
	 * Every row carrying the id gets the new count followed by a rebind, since the loop does not
	 * stop at the first match.
	 */
	private void updateLikeNum(String id, String likeNum) {
		if (mData == null)
			return;
		for (int i = 0; i < mData.size(); i++) {
			if (id.equals(mData.get(i).id)) {
				mData.get(i).likes = likeNum;
				setAdapter();
			}
		}

	}

	private void initView() {
		mRecyclerView = (RecyclerView) mView.findViewById(R.id.lv_channel_article);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(getBaseActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Loads more only when the last row is visible: with 5 rows, lastPosition 4 gives
				// 4+2=6>5 and triggers, while lastPosition 3 gives 5>5 and does not.
				int lastPosition = mLayoutManager.findLastVisibleItemPosition();
				if (mData == null)
					return;
				if (hasNextPage && lastPosition + 2 > mData.size() && !isLoading) {
					mLoadType = LOAD_TYPE_MORE;
					mPage++;
					getData();
				}
			}
		});
		// Retry runs as a first load, so the dialog shows and the results replace the list.
		mEmptyView = new EmptyView(getBaseActivity(), mRecyclerView, getString(R.string.load_empty), R.drawable.ic_empty_news, new EmptyView.onRetryListener() {
			@Override
			public void onRetry() {
				mLoadType = LOAD_TYPE_FIRST;
				getData();
			}
		});
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mData == null || mData.size() == 0) {
			mLoadType = LOAD_TYPE_FIRST;
			getData();
		} else {
			setAdapter();
		}
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		// The host activity is cast to ChannelDetailActivity, which receives the article count
		// from each response.
		mParentActivity = (ChannelDetailActivity) context;
	}

	private void getData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("channel_id", mInfo.id);
		params.put("page", "" + mPage);
		// Each page holds at most five articles.
		params.put("limit", "5");
		getBaseActivity().addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=articleList", params, new OnRequestCallBack() {

			@Override
			public void onStart() {
				isLoading = true;
				// The loading dialog appears only for a first load, not for refresh or load-more.
				if (mLoadType == LOAD_TYPE_FIRST && getBaseActivity() != null && getBaseActivity().mLoadDialog != null)
					getBaseActivity().mLoadDialog.show();
			}

			@Override
			public void onComplete(String jsonString) {
				JSONParser<MultipleDataInfo<NewsInfo>> parser = new JSONParser<MultipleDataInfo<NewsInfo>>(new TypeToken<MultipleDataInfo<NewsInfo>>() {
				}.getType(), jsonString);
				try {
					MultipleDataInfo<NewsInfo> info = parser.doParse();
					if (info != null) {
						hasNextPage = info.nextpage == 1;
						mParentActivity.setArticleCount(info.count);
						ArrayList<NewsInfo> data = info.data;
						// An empty page shows the empty view for first and refresh loads; for
						// load-more the list is left as it is, with hasNextPage already updated
						// above.
						if (data == null || data.size() <= 0) {
							if (mLoadType != LOAD_TYPE_MORE)
								mEmptyView.showEmpty();
						} else {
							if (mData == null)
								mData = new ArrayList<NewsInfo>();
							else {
								// First and refresh loads replace the list; load-more appends,
								// e.g. 5 held rows plus a page of 5 gives 10.
								if (mLoadType != LOAD_TYPE_MORE) {
									mData.clear();
								}
							}
							for (int i = 0; i < data.size(); i++) {
								mData.add(data.get(i));
							}
							setAdapter();
							mEmptyView.dimiss();
						}
					}
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				if (getBaseActivity() != null && getBaseActivity().mLoadDialog != null)
					getBaseActivity().mLoadDialog.dismiss();
				isLoading = false;
			}

			@Override
			public void onError(VolleyError error) {
				// Rolls the page back so the next scroll asks for the same page again, e.g. a
				// failed page 3 returns mPage to 2 and the next attempt requests 3.
				if (mLoadType == LOAD_TYPE_MORE && mPage > 1)
					mPage--;
				isLoading = false;
				if (getBaseActivity() != null && getBaseActivity().mLoadDialog != null)
					getBaseActivity().mLoadDialog.dismiss();
				if (mLoadType != LOAD_TYPE_MORE)
					mEmptyView.showError();
			}
		}, true);
	}

	/**
	 * Created once over mData and then only notified, so edits to mData show up through
	 * notifyDataSetChanged.
	 */
	public void setAdapter() {
		if (mAdapter == null) {
			mAdapter = new ChannelArticleAdapter(mData);
			mAdapter.setOnItemClickListener(itemClickListener);
			mRecyclerView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageShow() {

	}

	@Override
	public void onPageHide() {

	}

	/**
	 * Opens the article detail screen for the tapped row, passing its id under
	 * "NewsDetailActivity:id".
	 */
	ChannelArticleAdapter.OnItemClickListener itemClickListener = new ChannelArticleAdapter.OnItemClickListener() {
		@Override
		public void itemClickListener(int position, View v) {
			Bundle data = new Bundle();
			data.putString("NewsDetailActivity:id", mData.get(position).id);
			getBaseActivity().toActivity(NewsDetailActivity.class, data);
		}
	};

}
