package cn.lannedor.flygift.widget.swipMenuListView;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons revealed behind one row of a SwipeMenuListView, filled by a SwipeMenuCreator.
 */
public class SwipeMenu {

	private Context mContext;
	private List<SwipeMenuItem> mItems;

	public SwipeMenu(Context context) {
		mContext = context;
		mItems = new ArrayList<SwipeMenuItem>();
	}

	public Context getContext() {
		return mContext;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
