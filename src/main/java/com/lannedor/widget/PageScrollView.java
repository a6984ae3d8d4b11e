package com.lannedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as this view, changed only by scrollToNext/scrollToLast
 * (no swiping). Pages other than the current one are invisible once a scroll ends.
 */
public class PageScrollView extends ViewGroup {

	private static final int SCROLL_DURATION = 300;

	private final Scroller mScroller;
	private int mCurrentPage = 0;

	public PageScrollView(Context context) {
		this(context, null);
	}

	public PageScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	/**
	 * Goes one page on, if there is one.
	 */
	public void scrollToNext() {
		if (mCurrentPage < getChildCount() - 1) {
			scrollToPage(mCurrentPage + 1);
		}
	}

	/**
	 * Goes one page back, if there is one.
	 */
	public void scrollToLast() {
		if (mCurrentPage > 0) {
			scrollToPage(mCurrentPage - 1);
		}
	}

	private void scrollToPage(int page) {
		mCurrentPage = page;
		getChildAt(page).setVisibility(View.VISIBLE);
		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();
		}
		int dx = page * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SCROLL_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
			if (mScroller.isFinished()) {
				updatePageVisibility();
			}
		}
	}

	private void updatePageVisibility() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == mCurrentPage ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		updatePageVisibility();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height);
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Keeps the current page in view when the width changes.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentPage * width, 0);
		}
	}
}
