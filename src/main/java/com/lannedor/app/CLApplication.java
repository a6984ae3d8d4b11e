/*
 * Application subclass that prepares shared services when the process starts. It creates the
 * ActivityManager that AbstractBaseActivity reaches through getActivityManager, points FileUtil at
 * the application context, and configures the global ImageLoader singleton that the activities
 * later clear and stop. Activities cast getApplication() to this class, so it must be the running
 * application class.
 */
package com.lannedor.app;

import com.activeandroid.app.Application;
import com.lannedor.tools.DLog;
import com.lannedor.tools.FileUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class CLApplication extends Application {

	private ActivityManager mActivityManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mActivityManager = ActivityManager.initActivityManager();
		FileUtil.getInstance().setPath(getApplicationContext());
		initImageLoaderConfiguration();
		// getposition(1) gives 1 << (7 - 1) = 64, and the result is only logged.
		int i = getposition(1);
		DLog.i("defender i = " + i);
	}

	private static final int  BITS_PER_UNIT =  8;
	 /**
	  * Returns one set bit counted from the high end of a byte: idx 0 gives 128 and idx 7 gives 1.
	  * Because of the modulo, idx 8 wraps back to 128. A negative idx keeps a negative remainder,
	  * so idx -1 gives 1 << 8 = 256.
	  */
	 private static int getposition(int idx)
	    {
	        return (1 << (7 - (idx % BITS_PER_UNIT)));
	    }
	public ActivityManager getActivityManager() {
		return mActivityManager;
	}

	private void initImageLoaderConfiguration() {
		// Three loader threads at maximum priority handle tasks in FIFO order. Memory caching uses
		// weak references and keeps one size per image, disk images go under the app's cache
		// directory, and file names come from hash codes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3)
				.threadPriority(Thread.MAX_PRIORITY).tasksProcessingOrder(QueueProcessingType.FIFO)
				.denyCacheImageMultipleSizesInMemory() 
				.memoryCache(new WeakMemoryCache()) 
				.memoryCacheSize(2 * 1024 * 1024) 
				.memoryCacheSizePercentage(13)
				.diskCache(new UnlimitedDiscCache(getCacheDir())) 
				.diskCacheSize(50 * 1024 * 1024)
				.diskCacheFileCount(100) 
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator()) 
				.imageDownloader(new BaseImageDownloader(this)) 
				.imageDecoder(new BaseImageDecoder(true)) 
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build()
				;
		// init has to run before anything else calls ImageLoader.getInstance() to load images.
		ImageLoader.getInstance().init(config);

	}
}
