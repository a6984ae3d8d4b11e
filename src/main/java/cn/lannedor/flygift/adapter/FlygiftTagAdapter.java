/*
 * Shows one cell per QuestenInfo, with the question's icon tinted and the chosen option's name
 * underneath. Icons load through ImageLoader and are recoloured by DrawableUtil.translatBitmap.
 * The result is stored in one of two static ArrayMaps keyed by icon URL, so once an icon is
 * tinted, every adapter instance reuses it. The grey default tint and the question's own color
 * each have a separate map.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannedor.flygift.bean.QuestenInfo;
import cn.lannedor.flygift.bean.QuestenOptions;
import cn.lannedor.flygift.tools.DrawableUtil;
import cn.obnenor.fans.mall.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell per QuestenInfo. The QuestenOptions at the same index in mOptions is the chosen
 * answer. A null option, or no list, gives a grey icon and a hidden name.
 */
public class FlygiftTagAdapter extends BaseAdapter{

	private List<QuestenInfo> mTitltes = null;
	private ArrayList<QuestenOptions> mOptions = null;
	private Context mCxt = null;
	
	private ColorDrawable mBGDrawable = null;
	
	private static final String DEFAULT_COLOR = "#b3b3b3";
	/**
	 * Static, so entries outlive any single adapter and are shared by all instances. An entry is
	 * added only after a load completes, and nothing in this class removes one.
	 */
	private static ArrayMap<String, Bitmap> mDefaultBitmapMap = new ArrayMap<String, Bitmap>();
	private static ArrayMap<String, Bitmap> mSelectBitmapMap = new ArrayMap<String, Bitmap>();
	
	public FlygiftTagAdapter(Context context,List<QuestenInfo> titiles,ArrayList<QuestenOptions> options) {
		mCxt = context;
		mTitltes = titiles;
		mOptions = options;
	}
	@Override
	public int getCount() {
		return mTitltes == null ? 0 : mTitltes.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_flygift_tag_item, null);
			viewHolder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_flygift_tag_icon);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_flygift_tag_name);
			viewHolder.civ_bg = (ImageView) convertView.findViewById(R.id.civ_flygift_tag_icon_bg);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		QuestenInfo questenInfo = mTitltes.get(position);
		if (questenInfo != null) {
			if (mOptions != null) {
				// mOptions must be at least as long as mTitltes; a shorter list throws here.
				QuestenOptions options = mOptions.get(position);
				if (options != null) {
					viewHolder.tv_name.setVisibility(View.VISIBLE);
					viewHolder.tv_name.setText(options.name);
					// questenInfo.color must be a string that Color.parseColor accepts, in the
					// same form as DEFAULT_COLOR; otherwise parseColor throws
					// IllegalArgumentException.
					setImageResource(viewHolder,questenInfo.icon,Color.parseColor(questenInfo.color));
				}else {
					setImageResource(viewHolder,questenInfo.icon,Color.parseColor(DEFAULT_COLOR));
					viewHolder.tv_name.setVisibility(View.INVISIBLE);
				}
			}else {
				viewHolder.tv_name.setVisibility(View.INVISIBLE);
				setImageResource(viewHolder,questenInfo.icon,Color.parseColor(DEFAULT_COLOR));
			}
		}
		return convertView;
	}
	
	/**
	 * Picks the cache by comparing the tint with the default grey, so a question whose own color
	 * is #b3b3b3 also uses the default map. On a hit the cached bitmap is set at once. On a miss
	 * the image is loaded, tinted in the listener, stored under url and then set on the holder's
	 * icon.
	 */
	private void setImageResource(final ViewHolder holder,final String url,final int color){
		if (color == Color.parseColor(DEFAULT_COLOR)) {
			if (mDefaultBitmapMap.containsKey(url)) {
				holder.iv_icon.setImageBitmap(mDefaultBitmapMap.get(url));
			}else {
				// displayImage binds the load to the icon view. The listener then puts the tinted
				// copy in the cache and sets it on the icon.
				ImageLoader.getInstance().displayImage(url, holder.iv_icon,getDisplayImageOptions(),new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						Bitmap bitmap = DrawableUtil.translatBitmap(loadedImage, color);
						mDefaultBitmapMap.put(url, bitmap);
						holder.iv_icon.setImageBitmap(bitmap);
					}
				});
			}
		}else {
			if (mSelectBitmapMap.containsKey(url)) {
				holder.iv_icon.setImageBitmap(mSelectBitmapMap.get(url));
			}else {
				ImageLoader.getInstance().displayImage(url, holder.iv_icon,getDisplayImageOptions(),new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						Bitmap bitmap = DrawableUtil.translatBitmap(loadedImage, color);
						mSelectBitmapMap.put(url, bitmap);
						holder.iv_icon.setImageBitmap(bitmap);
					}
				});
			}
		}
		
	}
	
	/**
	 * Both caches are on, EXIF orientation is applied and decoding uses integer subsampling.
	 * RGB_565 stores two bytes per pixel and has no alpha channel.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		return builder.build();
	}
	
	
	
	static class ViewHolder{
		public ImageView iv_icon = null;
		public TextView tv_name = null;
		public ImageView civ_bg = null;
	}
}
