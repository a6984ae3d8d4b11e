/*
 * Extends the URL image view so that, once a bitmap arrives, the measured size becomes the view
 * width, with the image height scaled by the same ratio. Until then it measures to the given specs
 * and asks for a load.
 */
package com.lannedor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/***
 * 实现图片等比例缩放
 */
public class ResizeImageView extends URLImageView {
	private int viewW = 0;
	private int viewH = 0;
	private int imageHeight = 0;
	private int imageWidth = 0;

	public ResizeImageView(Context context) {
		super(context);
	}

	public ResizeImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 获得imageview的宽和高
		viewW = measureSize(widthMeasureSpec);
		viewH = measureSize(heightMeasureSpec);

		// A zero height means no bitmap has been set yet.
		if (imageHeight != 0) {// 可以获得图片的宽和高
			this.setMeasuredDimension(imageWidth, imageHeight);
		} else {
			// 如果没有拿到图片的宽和高 则使用传过来的宽高
			// 还没拿到。。先设置imageview的大小，等待下次再获得
			this.setMeasuredDimension(viewW, viewH);
			loadImage();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if(bm != null) {
			imageHeight = bm.getHeight();
			imageWidth = bm.getWidth();
			// Both branches apply the same scaling, so the width always ends at viewW. With viewW
			// 300, a 600x400 bitmap becomes 300x200, and a 150x100 bitmap also becomes 300x200.
			if(imageWidth > viewW) {
				float scale = (float)viewW / imageWidth;
				imageHeight = (int)(imageHeight * scale);
				imageWidth = viewW;
			}
			if(imageWidth < viewW) {
				float scale = (float)viewW / imageWidth;
				imageHeight = (int)(imageHeight * scale);
				imageWidth = viewW;
			}
			invalidate();
		}
		super.setImageBitmap(bm);
	}
	
}
