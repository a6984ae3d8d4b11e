/*
 * Shows the logged-in user's followed channels in a list fed by a paging loader, and keeps that
 * list in step with login, logout, follow and unfollow broadcasts. The receiver is registered in
 * onAttach and removed in onDetach, while the view and loader are built once by initView on the
 * first onCreateView and reused afterwards. onResume chooses between loading, rebinding the data
 * already held, or showing a login prompt. setCareAdapter builds the adapter lazily over the
 * loader's own data list, so setting mAdapter to null forces a fresh adapter on the next bind.
 */
package cn.lannedor.flygift.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.lannedor.flygift.adapter.CareChannelAdapter;
import cn.lannedor.flygift.bean.ChannelCareInfo;
import cn.lannedor.flygift.bean.ChannelInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.R;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 关注频道
 * 
 *
 */
public class CChannelFragment extends BaseFragment {
	public View mView = null;
	public ListView mListView = null;
	public SwipeRefreshLayout mRefeshLayout = null;
	public MultiplePageLoader mLoader = null;
	public CareChannelAdapter mAdapter = null;
	/**
	 * Logout empties the loaded list and unbinds the adapter, login and channel_add reset the
	 * loader so data is fetched again, and channel_cancel removes the matching followed channel.
	 * The logout and cancel branches return quietly when the loader or its data does not exist
	 * yet.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.lannedor.flygift.logout".equals(action)) {
				if (mLoader == null)
					return;
				if (mLoader.getData() == null)
					return;
				mLoader.getData().clear();
				mAdapter = null;
				mListView.setAdapter(null);
			} else if ("cn.lannedor.flygift.login".equals(action)) {
				if (mLoader != null)
					mLoader.reset();
			} else if ("cn.lannedor.flygift.user.channel_cancel".equals(action)) {
				if (mLoader == null || mLoader.getData() == null)
					return;
				// The extra under "data" is read as a ChannelInfo, and only its id is compared
				// with the loaded rows.
				ChannelInfo info = intent.getExtras().getParcelable("data");
				if (info == null)
					return;
				// Stays -1 when no loaded row has that id, so nothing is removed; the loop stops
				// at the first match.
				int position = -1;
				for (int i = 0; i < mLoader.getData().size(); i++) {
					ChannelCareInfo cInfo = (ChannelCareInfo) mLoader.getData().get(i);
					if (cInfo.id.equals(info.id)) {
						position = i;
						break;
					}
				}
				if (position > -1) {
					mLoader.getData().remove(position);
					// Dropping the adapter makes setCareAdapter build a new one over the shortened
					// list instead of only notifying.
					mAdapter = null;
					setCareAdapter();
				}
			} else if ("cn.lannedor.flygift.user.channel_add".equals(action)) {
				if (mLoader != null)
					mLoader.reset();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept between calls; when reused it is removed from the container
		// before being returned again.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_recommand_channel, null);
			initView();
		} else {
			container.removeView(mView);
		}
		return mView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getContext().unregisterReceiver(mReceiver);
	}

	@Override
	public void onPageShow() {

	}

	@Override
	public void onPageHide() {

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.lannedor.flygift.user.channel_add");
		filter.addAction("cn.lannedor.flygift.user.channel_cancel");
		filter.addAction("cn.lannedor.flygift.login");
		filter.addAction("cn.lannedor.flygift.logout");
		context.registerReceiver(mReceiver, filter);

	}

	@Override
	public void onResume() {
		super.onResume();
		// mLoader is only set by initView, so onCreateView must have run before this point.
		if (!isAdded())
			return;
		mLoader.getEmptyView().setEmptyText(getString(R.string.load_empty));
		// Logged in with no rows: reset, then load from the start. Logged in with rows: only
		// rebind. Logged out: the empty view shows the click-to-login text and the list is
		// unbound.
		if (getBaseActivity().isLogin()) {
			if (mLoader.getData() == null || mLoader.getData().size() == 0) {
				mLoader.reset();
				mLoader.load();
			} else {
				setCareAdapter();
			}
		} else {
			mLoader.getEmptyView().setEmptyText(getString(R.string.click_login));
			mLoader.getEmptyView().showEmpty();
			mAdapter = null;
			mListView.setAdapter(null);
		}

	}

	private void initView() {
		mListView = (ListView) mView.findViewById(R.id.lv_recommand_channel);
		mRefeshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.srl_recommand_channel);
		// The loader calls setAdapter after a fetch; this override ignores the passed list and
		// binds the loader's own data through setCareAdapter, and getTypeToken supplies
		// MultipleDataInfo<ChannelCareInfo> as the response type.
		mLoader = new MultiplePageLoader(getBaseActivity(), "http://shop.api.example/index.php?m=channel&a=followList", mRefeshLayout, mListView) {
			@Override
			public void setAdapter(ArrayList data) {
				setCareAdapter();
			}

			@Override
			public Type getTypeToken() {
				return new TypeToken<MultipleDataInfo<ChannelCareInfo>>() {
				}.getType();
			}

		};
		mLoader.getEmptyView().setEmptyIcon(R.drawable.ic_empty_news);
		// A tap on the empty view sends a logged-out user to the login screen; when logged in, the
		// tap does nothing.
		mLoader.getEmptyView().setOnEmptyClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!getBaseActivity().isLogin()) {
					getBaseActivity().toLogin();
					return;
				}
			}
		});
	}

	/**
	 * The adapter wraps the loader's list directly, so changes made to that list appear after
	 * notifyDataSetChanged.
	 */
	private void setCareAdapter() {
		if (mAdapter == null) {
			mAdapter = new CareChannelAdapter(getBaseActivity(), mLoader.getData());
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
