/*
 * Abstract base that keeps an error code and message for subclasses' parserError handling.
 */
package com.lannedor.exception;

public abstract class ExceptionHander {
	protected int mCode = 0;
	protected String mMsg = "";
	public ExceptionHander(int errorCode,String errorMsg){
		mCode = errorCode;
		mMsg = errorMsg;
	}
	public abstract void parserError();
}
