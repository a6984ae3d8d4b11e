package com.lannedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A red dot over a corner of a target view. The constructor puts the target in a FrameLayout
 * that takes the target's place in its parent, and adds the dot to that frame, hidden until
 * show(). Positions: 1 top left, 2 top right (default), 3 bottom left, 4 bottom right, 5 centre.
 */
public class BadgeView extends View {

	private static final int DEFAULT_SIZE_DP = 8;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPosition = 2;
	private int mMargin = 0;
	private int mSize = 0;

	public BadgeView(Context context, View target) {
		super(context);
		mPaint.setColor(Color.RED);
		mSize = dpToPx(DEFAULT_SIZE_DP);
		setVisibility(View.GONE);
		attach(target);
	}

	private void attach(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		FrameLayout container = new FrameLayout(getContext());
		if (parent != null) {
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams lp = target.getLayoutParams();
			parent.removeView(target);
			// Siblings in a RelativeLayout place themselves by the target's id, so the frame
			// takes it over in that parent.
			if (parent instanceof RelativeLayout && target.getId() != View.NO_ID) {
				container.setId(target.getId());
			}
			parent.addView(container, index, lp);
		}
		container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new FrameLayout.LayoutParams(mSize, mSize));
		applyLayout();
	}

	/**
	 * The dot's diameter in dp.
	 */
	public void setBadgeSize(int sizeDp) {
		mSize = dpToPx(sizeDp);
		applyLayout();
	}

	/**
	 * The dot's distance from the target's edges, in pixels.
	 */
	public void setBadgeMargin(int margin) {
		mMargin = margin;
		applyLayout();
	}

	public void setBadgePosition(int position) {
		mPosition = position;
		applyLayout();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void applyLayout() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		if (lp == null) {
			return;
		}
		lp.width = mSize;
		lp.height = mSize;
		lp.setMargins(mMargin, mMargin, mMargin, mMargin);
		switch (mPosition) {
		case 1:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		case 3:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case 4:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		case 5:
			lp.gravity = Gravity.CENTER;
			lp.setMargins(0, 0, 0, 0);
			break;
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		}
		setLayoutParams(lp);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, mPaint);
	}

	private int dpToPx(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
}
