package com.lannedor.widget;

/**
 * 滚动方向监听
 */
public interface OnDetectScrollListener {
	// 向上滚动
	public void onUpScrolling();
	// 向下滚动
	public void onDownScrolling();
}
