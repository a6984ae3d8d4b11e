/*
 * Loads the image at mUrl through the Universal Image Loader singleton once the view has been
 * measured wider than one pixel. setUrl resets the loading flag and tries a load, and onMeasure
 * records width and height from the specs and tries again, so whichever comes last starts the
 * request. The listener sets isLoad when a request starts and clears it when the request fails,
 * completes or is cancelled. It switches the scale type to FIT_XY for placeholders and failures,
 * and to the chosen finish type after success.
 */
package com.lannedor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lannedor.lib.R;
import com.lannedor.tools.DLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/***
 * 通过URL加载图片的ImageView
 */
public class URLImageView extends ImageView {
	public ImageLoader mLoader = null;
	public String mUrl = null;
	protected int width = 0;
	protected int height = 0;
	protected boolean isLoad = false;
	protected ImageScaleType mImageScaleType = ImageScaleType.IN_SAMPLE_INT;
	protected ScaleType mFinishScaleType = ScaleType.FIT_CENTER;
	protected String mLoadURL = null;
	
	public URLImageView(Context context) {
		super(context);
	}

	public URLImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public URLImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public URLImageView setImageScaleType(ImageScaleType type) {
		mImageScaleType = type;
		return this;
	}
	
	public URLImageView setImageViewScaleType(ScaleType type) {
		mFinishScaleType = type;
		return this;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view's size comes from the specs, not from the bitmap.
		width = measureSize(widthMeasureSpec);
		height = measureSize(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
		loadImage();
	}
	
	protected int measureSize(int measureSpec) {
		// 100 is the fallback, used only when the mode is UNSPECIFIED.
		int result = 100;
		int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);
	    if (specMode == MeasureSpec.AT_MOST) {
	    	result = specSize;
	    } else if (specMode == MeasureSpec.EXACTLY) {
	    	result = specSize;
	    }       
	    return result;
	}
	
	public void setUrl(String url) {
		mUrl = url;
		isLoad = false;
		loadImage();
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	protected void loadImage() {
		// isLoad blocks a second request while one is running, and width > 1 waits for a real
		// measure.
		if(mUrl != null && width > 1 && !isLoad) {
			ImageLoader.getInstance().displayImage(mUrl, this, getImageLoaderOptions(), new ImageLoadingListener(){

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					isLoad = true;
					setScaleType(ScaleType.FIT_XY);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					isLoad = false;
					setScaleType(ScaleType.FIT_XY);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Records the URL of the last completed load.
					mLoadURL = mUrl;
					isLoad = false;
					setScaleType(mFinishScaleType);
					if(loadedImage != null) {
						DLog.i("URLImageView Size : " + loadedImage.getWidth() + " / " + loadedImage.getHeight());
					}
					if(loadedImage != null && !loadedImage.isRecycled()) {
						// A subclass override such as the one in ResizeImageView receives the
						// bitmap here.
						URLImageView.this.setImageBitmap(loadedImage);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					isLoad = false;
					setScaleType(ScaleType.FIT_XY);
				}});
		}
	}
	
	public int getImageWidth() {
		return width;
	}
	
	public int getImageHeight() {
		return height;
	}
	
	protected DisplayImageOptions getImageLoaderOptions() {
		// Options are rebuilt for each load, so a scale type set after a request starts applies
		// only to the next request. RGB_565 stores no alpha.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.imageScaleType(mImageScaleType)
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();	
		return options;
	}
	
}
