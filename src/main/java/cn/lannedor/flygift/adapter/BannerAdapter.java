/*
 * Feeds a ViewPager of banner images, creating one ImageView per AdvestInfo when the pager asks
 * for a page and removing it when the page is destroyed. Each image carries its AdvestInfo as a
 * tag; a tap parses link_type to choose a target screen, opens it through the activity's
 * toActivity with a Bundle, and then reports the click to the server by ad id.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AdvestInfo;
import cn.lannedor.flygift.user.ArticleActivity;
import cn.lannedor.flygift.user.NewsDetailActivity;
import cn.lannedor.flygift.user.ProductDetailActivity;
import cn.lannedor.flygift.user.WebViewActivity;
import cn.obnenor.fans.mall.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class BannerAdapter extends PagerAdapter {

	/**
	 * The activity is held weakly; it supplies the context for images, navigation and the report
	 * request.
	 */
	private WeakReference<BaseActivity> mRefer = null;
	private ArrayList<AdvestInfo> mData = null;

	public BannerAdapter(BaseActivity cxt, ArrayList<AdvestInfo> data) {
		mRefer = new WeakReference<BaseActivity>(cxt);
		mData = data;
	}

	@Override
	public int getCount() {
		// The list must be non-null here.
		return mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key is the ImageView itself, as returned by instantiateItem.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mRefer.get());
		imageView.setScaleType(ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(mData.get(position).image,
				imageView, getDisplayImageOptions());
		container.addView(imageView);
		imageView.setOnClickListener(listener);
		// The tag gives the click listener the banner's data without tracking positions.
		imageView.setTag(mData.get(position));
		return imageView;
	}

	/**
	 * The stub drawable shows while loading, on failure and for an empty URI; IN_SAMPLE_INT
	 * subsamples the decode by an integer factor.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.showImageForEmptyUri(R.drawable.ic_stub);
		builder.showImageOnFail(R.drawable.ic_stub);
		builder.showImageOnLoading(R.drawable.ic_stub);
		return builder.build();
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AdvestInfo info = (AdvestInfo)v.getTag();
			if(info != null){
				try{
					// link_type picks the screen: 1 news detail, 2 article, 3 product detail, 4
					// web page, with url carrying the id or address; any other number opens
					// nothing, and a non-numeric value throws and is caught below.
					int type = Integer.valueOf(info.link_type);
					Bundle data = new Bundle();
					switch (type) {
					case 1:
						data.putString("NewsDetailActivity:id", info.url);
						mRefer.get().toActivity(NewsDetailActivity.class, data);
						break;
					case 2:
						data.putString("article_activity:id", info.url);
						data.putString("article_activity:name", info.name);
						mRefer.get().toActivity(ArticleActivity.class, data);
						break;
					case 3:
						data.putString("productdetail:id", info.url);
						mRefer.get().toActivity(ProductDetailActivity.class, data);
						break;
					case 4:
						data.putString("webViewActivity:title", info.name);
						data.putString("webViewActivity:url", info.url);
						mRefer.get().toActivity(WebViewActivity.class, data);
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// The click is reported whether or not navigation ran, including for unknown
				// types.
				reportAD(info.id);
			}
			
		}
	};
	
	/**
	 * No callback is passed, so the response to the click report is not handled.
	 */
	private void reportAD(String id){
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("id", id);
		mRefer.get().addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=clickAd", param, null);
	}
}
