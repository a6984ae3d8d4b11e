/*
 * Stops the nested parent set through setNestedpParent from intercepting a touch that starts on
 * this pager, until the finger moves further vertically than horizontally and past the touch slop;
 * the end of the gesture hands interception back.
 */
package com.lannedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A pager placed inside a scrolling parent (e.g. as a list header). A horizontal swipe stays with
 * the pager; a vertical one goes back to the nested parent.
 */
public class DecoratorViewPager extends ViewPagerCompat {

	private ViewGroup mNestedParent = null;
	private float mDownX = 0;
	private float mDownY = 0;
	private final int mTouchSlop;

	public DecoratorViewPager(Context context) {
		this(context, null);
	}

	public DecoratorViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setNestedpParent(ViewGroup parent) {
		mNestedParent = parent;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mNestedParent != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				// Blocked at once, before the parent can judge the first moves itself.
				mNestedParent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - mDownX);
				float dy = Math.abs(ev.getY() - mDownY);
				// Only a vertical move past the slop releases the parent: with slop 8, dx 30 and
				// dy 10 keep it blocked, while dx 5 and dy 20 release it.
				if (dy > mTouchSlop && dy > dx) {
					mNestedParent.requestDisallowInterceptTouchEvent(false);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mNestedParent.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
