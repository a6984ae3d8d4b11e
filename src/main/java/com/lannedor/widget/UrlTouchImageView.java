/*
 * Shows a pannable, zoomable image loaded by Universal Image Loader, with a spinner over it while
 * the load runs. The constructor stacks both children in the frame. setUrl starts a load, and the
 * loader's callbacks hide the spinner again however the load ends.
 */
package com.lannedor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lannedor.lib.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * A zoomable image loaded from a URL, with a progress indicator until it arrives.
 */
public class UrlTouchImageView extends FrameLayout {

	private TouchImageView mImageView = null;
	private ProgressBar mProgressBar = null;

	public UrlTouchImageView(Context context) {
		this(context, null);
	}

	public UrlTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new TouchImageView(context);
		// Added first, so the progress bar added next is drawn above it. It fills the whole frame.
		addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mProgressBar = new ProgressBar(context);
		addView(mProgressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setUrl(String url) {
		// The options are rebuilt on each call. They cache in memory and on disk, use ic_empty for
		// an empty URI or a failed load, and decode as RGB_565, which takes two bytes a pixel
		// instead of the four of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_empty)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Shown again on each call, because an earlier load's callback left it gone.
		mProgressBar.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(url, mImageView, options, new SimpleImageLoadingListener() {
			// Success, failure and cancel each hide the spinner, so any of the three endings takes
			// it down.
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mProgressBar.setVisibility(View.GONE);
			}
		});
	}
}
