/*
 * Lets the ViewPager swipe only when the current TouchImageView allows it: either that view
 * reports it can scroll the pager, or it sits at an edge and the finger moves away from that edge.
 * The caller must set mCurrentView before any touch arrives, because both touch methods read it.
 * Horizontal moves are measured from the point of the last ACTION_DOWN.
 */
package com.lannedor.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {
	/**
	 * Holds pointer 0 at the latest ACTION_DOWN, and is null until one arrives.
	 */
	PointF last;
	public TouchImageView mCurrentView;

	public GalleryViewPager(Context context) {
		super(context);
		
	}
	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Returns the offset from the last ACTION_DOWN point on up/move, otherwise null.
	private float[] handleMotionEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		// Falls through to break, so a down event returns null after it records the point.
		case MotionEvent.ACTION_DOWN:
			last = new PointF(ev.getX(0), ev.getY(0));
		case MotionEvent.ACTION_POINTER_DOWN:
		default:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			PointF curr = new PointF(ev.getX(0), ev.getY(0));
			return new float[] {
                    curr.x - last.x, curr.y - last.y };
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		boolean result = false;
		// On ACTION_UP, super sees the event before the checks, so the pager can finish a drag
		// even when the checks below block the event; an allowed lift reaches super twice.
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onTouchEvent(ev);
		}
		float[] offset = handleMotionEvent(ev);
		if (mCurrentView.pagerCanScroll()) {
			result = super.onTouchEvent(ev);
		} else if (offset != null && mCurrentView.onRightSide && offset[0] < 0) {
			result = super.onTouchEvent(ev);
		} else if (offset != null && mCurrentView.onLeftSide && offset[0] > 0) {
			result = super.onTouchEvent(ev);
		} else if (offset == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			result = super.onTouchEvent(ev);
		} 
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		boolean result = false;
		if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			super.onInterceptTouchEvent(ev);
		}
		float[] offset = handleMotionEvent(ev);
		if (mCurrentView.pagerCanScroll()) {
			result = super.onInterceptTouchEvent(ev);
		} else if (offset != null && mCurrentView.onRightSide && offset[0] < 0) {
			result = super.onInterceptTouchEvent(ev);
		} else if (offset != null && mCurrentView.onLeftSide && offset[0] > 0) {
			result = super.onInterceptTouchEvent(ev);
		} else if (offset == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
			result = super.onInterceptTouchEvent(ev);
		} 
		return result;
	}

}
