/*
 * Shows the end-of-list row in one of three looks. Each look sets the progress bar, the arrow
 * image and the hint text together and records a state. show() and hide() toggle the content
 * separately. The constructor inflates the layout into itself and starts in the normal look.
 * PullToRefreshView switches it to ready while a pull-up is past its threshold, to loading while
 * more loads, and back to normal when done.
 */
package com.lannedor.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannedor.lib.R;

/**
 * The "load more" row at the end of a list: normal (a hint to load more), loading (a progress
 * indicator) or hidden (no height).
 */
public class PullToListViewFooter extends LinearLayout {

	/**
	 * Only STATE_LOADING is ever read, by isLoading(). The other two values are just recorded
	 * along with their looks.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private View mContentView = null;
	private ProgressBar mProgressBar = null;
	private ImageView mImageView = null;
	private TextView mHintView = null;
	private int mState = STATE_NORMAL;

	public PullToListViewFooter(Context context) {
		this(context, null);
	}

	public PullToListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.pulltolistview_footer, this, true);
		mContentView = findViewById(R.id.pulltolistview_footer_content);
		mProgressBar = (ProgressBar) findViewById(R.id.pulltolistview_footer_progressbar);
		mImageView = (ImageView) findViewById(R.id.pulltolistview_footer_image);
		mHintView = (TextView) findViewById(R.id.pulltolistview_footer_hint_textview);
		// The row is put in the normal look before anyone measures it, so PullToRefreshView
		// measures the footer with its hint and arrow showing.
		normal();
	}

	public void normal() {
		mState = STATE_NORMAL;
		mProgressBar.setVisibility(View.GONE);
		mImageView.setVisibility(View.VISIBLE);
		mHintView.setText(R.string.pull_to_refresh_load_normal);
	}

	/**
	 * Pulled far enough: letting go loads more.
	 */
	void ready() {
		mState = STATE_READY;
		mProgressBar.setVisibility(View.GONE);
		mImageView.setVisibility(View.VISIBLE);
		mHintView.setText(R.string.pull_to_refresh_load_release);
	}

	public void loading() {
		mState = STATE_LOADING;
		mProgressBar.setVisibility(View.VISIBLE);
		mImageView.setVisibility(View.GONE);
		mHintView.setText(R.string.pull_to_refresh_load_ing);
	}

	/**
	 * True only between loading() and the next normal() or ready().
	 */
	public boolean isLoading() {
		return mState == STATE_LOADING;
	}

	public void show() {
		mContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the content child goes. The footer's own layout params, including the fixed height
	 * PullToRefreshView gives it, stay as they are.
	 */
	public void hide() {
		mContentView.setVisibility(View.GONE);
	}
}
