package com.lannedor.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;

import cn.lannedor.flygift.user.BaseFragment;

/**
 * A FragmentTabHost that also tells its BaseFragment tabs when they are shown and hidden:
 * onPageShow() once a tab's fragment is added (the first tab when the host is attached),
 * onPageHide() on the tab being left.
 */
public class MyFragmentTabHost extends FragmentTabHost {

	private FragmentManager mFragmentManager = null;
	// The tab whose fragment was last told onPageShow, until it is told onPageHide.
	private String mShownTag = null;

	public MyFragmentTabHost(Context context) {
		super(context);
	}

	public MyFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		mFragmentManager = manager;
		super.setup(context, manager, containerId);
	}

	@Override
	protected void onAttachedToWindow() {
		// super adds the current tab's fragment at once.
		super.onAttachedToWindow();
		showPage(getCurrentTabTag());
	}

	@Override
	public void onTabChanged(final String tabId) {
		if (mShownTag != null && !mShownTag.equals(tabId)) {
			BaseFragment last = findPage(mShownTag);
			mShownTag = null;
			if (last != null) {
				last.onPageHide();
			}
		}
		super.onTabChanged(tabId);
		// The tab's fragment is added by a transaction that runs after this call.
		post(new Runnable() {
			@Override
			public void run() {
				if (tabId.equals(getCurrentTabTag())) {
					showPage(tabId);
				}
			}
		});
	}

	private void showPage(String tag) {
		if (tag == null || tag.equals(mShownTag)) {
			return;
		}
		BaseFragment page = findPage(tag);
		if (page != null) {
			mShownTag = tag;
			page.onPageShow();
		}
	}

	private BaseFragment findPage(String tag) {
		if (mFragmentManager == null || tag == null) {
			return null;
		}
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment instanceof BaseFragment && fragment.isAdded()) {
			return (BaseFragment) fragment;
		}
		return null;
	}
}
