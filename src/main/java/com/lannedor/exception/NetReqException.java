/*
 * Checked exception that pairs its message with an integer error code; isEmpty reports whether
 * that code equals the EMPTY constant.
 */
package com.lannedor.exception;

public class NetReqException extends Exception{
	public static final int EMPTY = -99;
	private static final long serialVersionUID = 1L;
	private int mErrorCode = 0;
	public NetReqException(int errorCode,String errorMsg){
		super(errorMsg);
		mErrorCode = errorCode;
	}
	public int getErrorCode(){
		return mErrorCode;
	}
	public boolean isEmpty(){
		return mErrorCode == EMPTY;
	}
}
