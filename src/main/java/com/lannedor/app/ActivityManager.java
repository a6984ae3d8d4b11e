package com.lannedor.app;

import android.app.Activity;

import java.util.ArrayList;

/**
 * The app's stack of open activities, oldest first. Each AbstractBaseActivity pushes itself in
 * onCreate and pops itself in onDestroy.
 */
public class ActivityManager {

	private static ActivityManager mInstance = null;

	private final ArrayList<Activity> mStack = new ArrayList<Activity>();

	private ActivityManager() {
	}

	/**
	 * Returns the one manager, creating it on the first call.
	 */
	public static ActivityManager initActivityManager() {
		if (mInstance == null) {
			mInstance = new ActivityManager();
		}
		return mInstance;
	}

	public void pushActivity(Activity activity) {
		if (activity != null && !mStack.contains(activity)) {
			mStack.add(activity);
		}
	}

	public void popActivity(Activity activity) {
		mStack.remove(activity);
	}

	/**
	 * Finishes every activity opened after the newest activity of class cls. Nothing is finished
	 * when no activity of that class is open.
	 */
	public void finishOtherAfterOne(Class<Activity> cls) {
		int index = -1;
		for (int i = mStack.size() - 1; i >= 0; i--) {
			if (mStack.get(i).getClass().equals(cls)) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			return;
		}
		// A copy, because each finished activity pops itself from mStack in onDestroy.
		ArrayList<Activity> after = new ArrayList<Activity>(mStack.subList(index + 1, mStack.size()));
		for (Activity activity : after) {
			activity.finish();
		}
	}
}
