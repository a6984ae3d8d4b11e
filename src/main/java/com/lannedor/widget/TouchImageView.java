package com.lannedor.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted into the view that can be pinched up to MAX_SCALE times and dragged while
 * zoomed. onLeftSide/onRightSide tell whether the image's left/right edge touches the view's, so
 * a pager may take the swipe there; pagerCanScroll() is true while the image is not zoomed.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 3f;

	public boolean onLeftSide = true;
	public boolean onRightSide = true;

	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	// The fitted scale and the zoom on top of it (1 = fitted).
	private float mBaseScale = 1f;
	private float mZoom = 1f;
	private float mLastX = 0;
	private float mLastY = 0;
	private int mPointerId = -1;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = Math.max(1f, Math.min(MAX_SCALE, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	public boolean pagerCanScroll() {
		return mZoom <= 1f;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Centres the whole image in the view, unzoomed.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (mMatrix == null || d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		mBaseScale = Math.min(vw / (float) dw, vh / (float) dh);
		mZoom = 1f;
		mMatrix.reset();
		mMatrix.postScale(mBaseScale, mBaseScale);
		mMatrix.postTranslate((vw - dw * mBaseScale) / 2f, (vh - dh * mBaseScale) / 2f);
		fixTranslation();
	}

	/**
	 * Keeps the image over the view: an image smaller than the view is centred on that axis, a
	 * larger one can not leave a gap at an edge. Updates onLeftSide/onRightSide.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		mMatrix.getValues(mValues);
		float scale = mValues[Matrix.MSCALE_X];
		float iw = d.getIntrinsicWidth() * scale;
		float ih = d.getIntrinsicHeight() * scale;
		float tx = mValues[Matrix.MTRANS_X];
		float ty = mValues[Matrix.MTRANS_Y];
		float nx = clampTranslation(tx, getWidth(), iw);
		float ny = clampTranslation(ty, getHeight(), ih);
		mMatrix.postTranslate(nx - tx, ny - ty);
		onLeftSide = nx >= -1f || iw <= getWidth();
		onRightSide = nx + iw <= getWidth() + 1f || iw <= getWidth();
		setImageMatrix(mMatrix);
	}

	private float clampTranslation(float t, float viewSize, float imageSize) {
		if (imageSize <= viewSize) {
			return (viewSize - imageSize) / 2f;
		}
		return Math.max(viewSize - imageSize, Math.min(0f, t));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPointerId = event.getPointerId(0);
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Dragging goes on with the first finger still down.
			int index = event.getActionIndex() == 0 && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? 1 : 0;
			mPointerId = event.getPointerId(index);
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_MOVE:
			int i = event.findPointerIndex(mPointerId);
			if (i < 0) {
				break;
			}
			float x = event.getX(i);
			float y = event.getY(i);
			if (!mScaleDetector.isInProgress() && mZoom > 1f) {
				float dx = x - mLastX;
				// At an edge, a swipe away from it is left to the pager.
				boolean toPager = (dx > 0 && onLeftSide) || (dx < 0 && onRightSide);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(!toPager);
				}
				mMatrix.postTranslate(dx, y - mLastY);
				fixTranslation();
			}
			mLastX = x;
			mLastY = y;
			break;
		}
		// While zoomed, the pager must not take the swipe until an edge is reached.
		if (mZoom > 1f && event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}
}
