package com.lannedor.widget;

import android.content.Context;
import android.util.AttributeSet;

/***
 * 实现高度等于宽度
 */
public class SquareImageView extends URLImageView {
	public SquareImageView(Context context) {
		super(context);
		this.setImageViewScaleType(ScaleType.CENTER_CROP); 
	}
	public SquareImageView(Context context, AttributeSet attr) {
		super(context, attr);
		this.setImageViewScaleType(ScaleType.CENTER_CROP);
	}
	
	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setImageViewScaleType(ScaleType.CENTER_CROP);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 获得imageview的宽，高取同样的值
		// Height copies the width, so the view is always square. These are the fields loadImage
		// checks.
		width = height = measureSize(widthMeasureSpec);
		this.setMeasuredDimension(width, height);

		loadImage();
	}
}
