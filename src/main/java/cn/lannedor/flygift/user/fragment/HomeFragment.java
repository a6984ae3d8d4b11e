/*
 * Home screen that fetches article categories and shows one tab per category in a ViewPager: the
 * first tab is a MainFragment and the others are NewsFragments. onResume requests the categories
 * the first time and otherwise rebinds or notifies the adapter. After a successful first load a
 * second request is sent with isRefresh true. That request shows no dialog, and its onComplete
 * parses nothing.
 */
package cn.lannedor.flygift.user.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.CategoryInfo;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.R;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 类描述： 描述：首页
 */
public class HomeFragment extends BaseFragment {
	/**
	 * Cached so the tab views and pager are built once per fragment instance.
	 */
	private View mView = null;
	private ViewPager mViewPager = null;
	private ArrayList<Fragment> mFragmetList = null;
	private ArrayList<CategoryInfo> mCategoryList = null;
	private MyFragmentAdapter mAdapter = null;
	private TabLayout mTabLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_home, null);
			initView();
		} else {
			container.removeView(mView);
		}
		DLog.i("home fragment onCreateView");
		return mView;
	}

	/**
	 * Reuses one list that the adapter also references, so clearing and refilling it changes the
	 * adapter's contents in place. More than six categories make the tabs scroll; seven give
	 * scrollable tabs, six give fixed ones.
	 */
	private void addFragment(ArrayList<CategoryInfo> tempList) {
		if (mFragmetList == null) {
			mFragmetList = new ArrayList<Fragment>();
		}else{
			mFragmetList.clear();
		}
		if (tempList != null) {
			for (int i = 0; i < tempList.size(); i++) {
				if (i == 0) {
					mFragmetList
							.add(MainFragment.getIntance(tempList.get(i)));
				} else {
					mFragmetList.add(NewsFragment
							.getIntance(tempList.get(i)));
				}
			}
			if(tempList.size()>6){
				mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
			}else{
				mTabLayout.setTabMode(TabLayout.MODE_FIXED);
			}
		}

	}

	/**
	 * isRefresh suppresses the load dialog and all parsing, so only the first request changes the
	 * tabs.
	 */
	private void getCategoryList(final BaseActivity c, final boolean isRefresh) {
		c.addGetRequest("http://shop.api.giftstore.example/index.php?m=Socketv2&a=articleCates", null, new OnRequestCallBack() {
			@Override
			public void onStart() {
				if (!isRefresh && getBaseActivity().mLoadDialog != null) {
					getBaseActivity().mLoadDialog.show();
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (!isRefresh && c.mLoadDialog != null) {
					c.mLoadDialog.dismiss();
				}
			}

			@Override
			public void onComplete(String result) {
				if (!isRefresh) {
					JSONParser<CategoryInfo> mParser = new JSONParser<CategoryInfo>(
							new TypeToken<ArrayList<CategoryInfo>>() {
							}.getType(), result);
					try {
						mCategoryList = mParser.doParseToList();
						// A fragment that left its activity (the app closed before the answer) builds no tabs.
						if (mCategoryList != null && getActivity() != null) {
							// Clearing the adapter makes setCategoryAdapter build a new one and
							// rebind the tabs instead of only notifying the old one.
							mAdapter = null;
							addFragment(mCategoryList);
							setCategoryAdapter();
							getCategoryList(c,true);
						}
					} catch (NetReqException e) {
						e.printStackTrace();
					}

					if (c.mLoadDialog != null) {
						c.mLoadDialog.dismiss();
					}
				}

			}
		},isRefresh);

	}

	private void initView() {
		mTabLayout = (TabLayout) mView.findViewById(R.id.tabs);
		mViewPager = (ViewPager) mView.findViewById(R.id.vp_home_content);
	}

	private void setCategoryAdapter() {
		if (mAdapter == null) {
			mAdapter = new MyFragmentAdapter(getChildFragmentManager(),
					mFragmetList);
			mViewPager.setAdapter(mAdapter);
			mTabLayout.setupWithViewPager(mViewPager);
			mTabLayout.setTabsFromPagerAdapter(mViewPager.getAdapter());
			// ViewPager raises a limit below 1 to 1, so neighbouring pages are still kept.
			mViewPager.setOffscreenPageLimit(0);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DLog.i("home fragment onResume");
		if(isAdded()){
			// A null category list means the first load has not succeeded, so it is retried on
			// every resume until it does.
			if (mCategoryList == null) {
				getCategoryList(getBaseActivity(), false);
			} else {
				setCategoryAdapter();
			}
		}
		
	}

	/**
	 * Titles come from mCategoryList by position, so its order and size must match the fragment
	 * list built from it.
	 */
	public class MyFragmentAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Fragment> mData = null;
		private FragmentManager mFragmentManager=null;

		public MyFragmentAdapter(FragmentManager fm,
				ArrayList<Fragment> mFragmetList) {
			super(fm);
			this.mData = mFragmetList;
			this.mFragmentManager=fm;
		}

		@Override
		public Fragment getItem(int position) {
			return mData.get(position);
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mCategoryList == null ? "" : mCategoryList.get(position).name;
		}
	}

	@Override
	public void onPageShow() {

	}

	@Override
	public void onPageHide() {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DLog.i("home fragment onDestroyView");
	}
}
