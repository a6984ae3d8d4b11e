/*
 * Wraps ListView so its own scroll listener stays installed: the public setOnScrollListener stores
 * the caller's listener instead of replacing it, and the internal listener forwards every event to
 * that listener before it works out a direction. It compares the first visible row and that row's
 * top offset with the values saved on the previous call, then reports up or down scrolling. When
 * wrap height is set and rows exist, measuring uses a very large AT_MOST height, so the list can
 * grow to fit its content.
 */
package com.lannedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ParallaxListView
 */
public class ParallaxListView extends ListView {
	
	private boolean isWrapHeight = false;

	private AbsListView.OnScrollListener onScrollListener;

	private OnDetectScrollListener onDetectScrollListener;
	// 滚动监听
	AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
		// 用于记录
		private int oldTop;
		private int oldFirstVisibleItem;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (onScrollListener != null) {
				onScrollListener.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
			if (onDetectScrollListener != null) {
				onDetectedListScroll(view, firstVisibleItem);
			}
		}

		private void onDetectedListScroll(AbsListView absListView,
				int firstVisibleItem) {
			View view = absListView.getChildAt(0);
			int top = (view == null) ? 0 : view.getTop();
			// Same first row: a larger top means the content moved down, which is reported as up
			// scrolling (old top -20, new top -10 gives up). Equal tops report nothing. When the
			// first row changes, a smaller index means up.
			if (firstVisibleItem == oldFirstVisibleItem) {
				if (top > oldTop) {
					onDetectScrollListener.onUpScrolling();
				} else if (top < oldTop) {
					onDetectScrollListener.onDownScrolling();
				}
			} else {
				if (firstVisibleItem < oldFirstVisibleItem) {
					onDetectScrollListener.onUpScrolling();
				} else {
					onDetectScrollListener.onDownScrolling();
				}
			}
			// Saved after every check, so the first call compares against row 0 at top 0.
			oldTop = top;
			oldFirstVisibleItem = firstVisibleItem;
		}
	};

	public ParallaxListView(Context context) {
		super(context);
		setListeners();
	}

	public ParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setListeners();
	}

	public ParallaxListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setListeners();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(isWrapHeight) {
			if(getChildCount() > 0) {
				// Integer.MAX_VALUE >> 2 keeps the size inside the bits MeasureSpec leaves for it,
				// because the top two bits hold the mode.
				int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,MeasureSpec.AT_MOST);
				super.onMeasure(widthMeasureSpec, expandSpec);
			} else {
				// Before any row exists the list is measured as given; a measure must set a size.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public void setWrapHeight(boolean value) {
		isWrapHeight = value;
	}
	
	
	private void setListeners() {
		// Goes through super because this class's own setOnScrollListener only stores the
		// listener.
		super.setOnScrollListener(listener);
	}

	@Override
	public void setOnScrollListener(
			android.widget.AbsListView.OnScrollListener onScrollListener) {
		// Leaves the list's real listener in place; the internal listener forwards every event to
		// this one.
		this.onScrollListener = onScrollListener;
	}

	// 设置滚动方向监听
	public void setOnDetectScrollListener(
			OnDetectScrollListener onDetectScrollListener) {
		this.onDetectScrollListener = onDetectScrollListener;
	}

}
