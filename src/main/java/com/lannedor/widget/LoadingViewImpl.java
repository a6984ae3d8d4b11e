/*
 * Declares one call to start a loading state and three to end it.
 */
package com.lannedor.widget;

/**
 * LoadingViewImpl
 */
public interface LoadingViewImpl {
	
	public void startLoad();
	
	public void stopLoadByError();
	
	public void stopLoadByEmpty();
	
	public void stopLoad();
}
