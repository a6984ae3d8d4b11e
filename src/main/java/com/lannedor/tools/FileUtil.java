/*
 * Holds one process-wide base storage directory and builds the DOWNLOAD, XML and IMG subfolder
 * paths from it. One of the setPath variants must run first, because the path getters and
 * isEnoughSpace all read the stored base.
 */
package com.lannedor.tools;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class FileUtil {
	
	/**
	 * volatile so that the double-checked locking in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile FileUtil mInstance = null;
	private String mPath = null;
	
	private FileUtil(){}
	
	public static FileUtil getInstance() {
		if(mInstance == null) {
			synchronized(FileUtil.class) {
				if(mInstance == null) mInstance = new FileUtil();
			}
		}
		return mInstance;
	}
	
	public void setPath(String dir){
		mPath = dir;
		DLog.i(mPath);
	}
	
	public void setPath(Context cxt){	
		if(cxt == null) {
			throw new IllegalArgumentException("context can't be null!");
		}
		CharSequence appName = cxt.getPackageManager().getApplicationLabel(cxt.getApplicationInfo());
		// External storage is used only when it is mounted and the app label is non-empty, giving
		// <external root>/<label>; otherwise the app's private cache directory is used.
		if(isSDcard() && !TextUtils.isEmpty(appName)) { //SD可用 并且 应用名不为空
			mPath = Environment.getExternalStorageDirectory() + File.separator + appName;
		} else { //使用cache目录
			mPath = cxt.getCacheDir().getPath();
		}
		DLog.i(mPath);
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getDownloadPath(){
		return mPath + File.separator + "DOWNLOAD";
	}
	
	public String getXMLPath(){
		return mPath + File.separator + "XML";
	}
	
	public String getImagePath(){
		return mPath + File.separator + "IMG";
	}
	
	public boolean isSDcard(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public boolean isEnoughSpace(long bytes){
        @SuppressWarnings("deprecation")
		StatFs sf = new StatFs(mPath);
        // Cast to long before multiplying so large volumes do not overflow int. For example, 1000
        // free blocks of 4096 bytes gives 4,096,000; the check is strict, so requesting exactly
        // that many bytes returns false.
        return (long) sf.getAvailableBlocks() * sf.getBlockSize() > bytes;
	}
}
