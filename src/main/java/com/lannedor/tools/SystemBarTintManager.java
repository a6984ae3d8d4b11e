package com.lannedor.tools;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Facts about the activity's system bars.
 */
public class SystemBarTintManager {

	private final SystemBarConfig mConfig;

	public SystemBarTintManager(Activity activity) {
		mConfig = new SystemBarConfig(activity);
	}

	public SystemBarConfig getConfig() {
		return mConfig;
	}

	public static class SystemBarConfig {

		private final int mStatusBarHeight;

		private SystemBarConfig(Activity activity) {
			Resources res = activity.getResources();
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			mStatusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
		}

		/**
		 * The status bar height in pixels, from the system's status_bar_height dimension.
		 */
		public int getStatusBarHeight() {
			return mStatusBarHeight;
		}
	}
}
