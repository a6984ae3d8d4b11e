/*
 * Looks up Android resource ids by type and name against the package of the last context passed
 * in. getInstance stores the application context, its resources and its package name in static
 * fields, then returns one lazily created instance, so every caller shares the latest context.
 */
package com.lannedor.tools;

import android.content.Context;
import android.content.res.Resources;

public class ResourcesId {

	private static Context mContext;
	private static Resources mResources;
	private static String mPackageName;
	
	private ResourcesId(){}
	
	/**
	 * 设置应用上下文及对应的资源和包名
	 * @param context
	 */
	private static void setContext(Context context){
		if(context != null) {
			// The application context is stored rather than the one passed in, so the static field
			// does not hold on to a shorter-lived context.
			mContext = context.getApplicationContext();
			mResources = mContext.getResources();
			mPackageName = mContext.getPackageName();		
		}
	}

	private static class ResourcesIdHolder{
		private static  ResourcesId instance = new ResourcesId();
	}
	public static ResourcesId getInstance(Context context){
		setContext(context);
		return ResourcesIdHolder.instance;
	}
	
	/**
	 * 与 Resources.getIdentifier(name, defType, 包名) 是一样的
	 * 
	 * 通过一个资源ID的名称，然后返回这个资源ID
	 * 
	 * 性能慢，慎用 ( 如果多次用到请自行优化 )
	 * 
	 * @param name
	 *            资源ID名
	 * @param defType
	 *            资源ID类型(string , drawable ...)
	 */
	public int getResourcesId(String defType, String name) {
		// Returns 0 when no context was ever set; getIdentifier also returns 0 when no such
		// resource exists, so callers should treat 0 as not found.
		return mResources != null ? mResources.getIdentifier(name, defType, mPackageName) : 0;
	}
	
	public static int getResourcesId(Context context, String defType, String name) {
		return getInstance(context).getResourcesId(defType, name); 
	}

}
