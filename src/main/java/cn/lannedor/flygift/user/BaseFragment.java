/*
 * Base for fragments that logs lifecycle steps and reports page start and end to MiStat on resume
 * and pause, using the concrete subclass's class name as the page name. Subclasses must implement
 * onPageShow and onPageHide, which this class never calls.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lannedor.flygift.app.BaseActivity;

import com.lannedor.tools.DLog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public abstract class BaseFragment extends Fragment {

	public abstract void onPageShow();

	public abstract void onPageHide();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DLog.i("Fragment onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DLog.i("Fragment onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLog.i("Fragment onDestroy");
	}

	@Override
	public void onResume() {
		super.onResume();
		MiStatInterface.recordPageStart(getActivity(), getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	/**
	 * Casts the host activity, so a host that is not a BaseActivity throws ClassCastException; it
	 * returns null when the fragment is detached.
	 */
	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}
}
