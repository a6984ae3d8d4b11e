/*
 * Pull-to-load indicator: a SpringView with a head point and a foot point, overlaid by a small
 * progress bar, inside a frame added to this vertical layout. The children are built on the first
 * measure with a non-zero width, because their sizes come from that width. The host sends pull
 * amounts to pull, calls load on release, and calls stopLoad when loading ends. isReady records
 * that the pull passed the threshold, and isLoading records that onLoad has fired.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;

public class PullLoadView extends LinearLayout {
	private SpringView mSpringView = null;
	private ProgressBar mProgressBar = null;

	private AccelerateDecelerateInterpolator mSmoothInterpolator = null;
	private OnLoadListener mOnLoadListener = null;
	private boolean isLoading = false;
	private boolean isReady = false;

	/**
	 * Measured size; the width sets the head radius and the progress bar's width and height.
	 */
	private int mWidth = 0;
	private int mHeight = 0;

	public PullLoadView(Context context) {
		this(context, null);
	}

	public PullLoadView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullLoadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = getHeightSize(heightMeasureSpec);

		// Builds only once, using mSmoothInterpolator as the flag that the views exist.
		if (mSmoothInterpolator == null && mWidth > 0) {
			initView();
		}
	}

	private int getHeightSize(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
	}

	private void initView() {
		FrameLayout frameLayout = new FrameLayout(getContext());
		frameLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mSmoothInterpolator = new AccelerateDecelerateInterpolator();
		mSpringView = new SpringView(getContext());
		// Head and foot both start at (w/2, w/2), and the head radius of w/2 makes the head span
		// the full width.
		mSpringView.getHeadPoint().setRadius(mWidth / 2);
		mSpringView.getFootPoint().setRadius(WidgetUtil.dp2pxFloat(getContext(), 1));
		mSpringView.getFootPoint().setY(mWidth / 2);
		mSpringView.getFootPoint().setX(mWidth / 2);
		mSpringView.getHeadPoint().setX(mWidth / 2);
		mSpringView.getHeadPoint().setY(mWidth / 2);
		mSpringView.setIndicatorColor(0xFFFFFFFF);// 设置颜色
		frameLayout.addView(mSpringView);

		mProgressBar = (ProgressBar) LayoutInflater.from(getContext()).inflate(R.layout.layout_mini_progress, null);
		mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(mWidth, mWidth));
		frameLayout.addView(mProgressBar);
		mProgressBar.setVisibility(GONE);// 隐藏

		addView(frameLayout);
	}

	/**
	 * Relies on the views built in onMeasure. Ignored while loading, and after the threshold is
	 * passed until load or stopLoad clears isReady. Example: width 40 and height 200 put the head
	 * at y 20 with radius 20, so readiness needs foot y above 140, that is a raduis above 0.2.
	 */
	public void pull(float raduis) {
		if (!isLoading && !isReady) {
			mSpringView.getFootPoint().setY(mHeight * (0.5f + raduis));
			mSpringView.invalidate();

			isReady = isReady();

			if (isReady) {
				animCreate();
			}

		}
	}

	public void animCreate()
	{
		// Moves the head down to the foot and aligns the progress bar's top with the head's top
		// edge.
		mSpringView.getHeadPoint().setY(mSpringView.getFootPoint().getY());

		mProgressBar.setY(mSpringView.getHeadPoint().getY() - mSpringView.getHeadPoint().getRadius());
		mProgressBar.setVisibility(VISIBLE);
		mSpringView.invalidate();
	}

	private boolean isReady() {

		// Ready once the foot is more than six head radii below the head.
		return mSpringView.getFootPoint().getY() - mSpringView.getHeadPoint().getY() > mSpringView.getHeadPoint().getRadius() * 6;
	}

	public void stopLoad() {

		// Before the first measure there are no views to reset.
		if (mProgressBar != null) {
			isLoading = false;
			isReady = false;
			mProgressBar.setTranslationY(0);
			mProgressBar.setVisibility(GONE);
			resetSpringView();
		}

	}

	private void resetSpringView() {
		if (mSpringView != null) {
			mSpringView.getFootPoint().setY(mWidth / 2);
			mSpringView.getFootPoint().setX(mWidth / 2);
			mSpringView.getHeadPoint().setX(mWidth / 2);
			mSpringView.getHeadPoint().setY(mWidth / 2);
			mSpringView.invalidate();
		}
	}

	public void load() {
		// A release below the threshold just resets everything, and one while loading does
		// nothing. After the reset, head y equals its radius (w/2), so the translation here is 0.
		if (isReady && !isLoading) {
			isLoading = true;
			mProgressBar.setVisibility(VISIBLE);
			resetSpringView();
			mProgressBar.setTranslationY(mSpringView.getHeadPoint().getY() - mSpringView.getHeadPoint().getRadius());

			if (mOnLoadListener != null) {
				mOnLoadListener.onLoad();
			}
		} else if (!isLoading) {
			stopLoad();
		}
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.mOnLoadListener = listener;
	}

	public interface OnLoadListener {
		public void onLoad();
	}
}
