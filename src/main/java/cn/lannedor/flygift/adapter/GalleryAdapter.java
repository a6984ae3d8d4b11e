/*
 * Shows a grid of local image paths, optionally led by a take-picture cell that shifts every data
 * position by one. Each image is loaded asynchronously at a third of the screen width through
 * ImageLoader.loadImage and placed on a SquareImageView. A badge marks the paths found in the
 * shared mSelectImgs map. updateSelect toggles a path in that map, up to MAX_SIZE entries, and
 * refreshes the grid.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.obnenor.fans.mall.R;

import com.lannedor.tools.DLog;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter {
	private ArrayList<String> mData = null;
	private WeakReference<Context> mRefer = null;
	/**
	 * Upper bound on selected paths, enforced by updateSelect.
	 */
	public static final int MAX_SIZE = 9;
	private ImageSize imageSize = null;
	private boolean isTakePic = false;
	private static final String FILE_HOST = "file://";

	private HashMap<String, String> mSelectImgs = null;
	public GalleryAdapter(Context context, ArrayList<String> data,boolean showTakePic,HashMap<String, String> selectImgs) {
		mSelectImgs = selectImgs;
		mRefer = new WeakReference<Context>(context);
		mData = data;
		// The decode target is a square one third of the screen width; for example, a screen 1080
		// px wide gives 360 x 360.
		int wh = (int) (mRefer.get().getResources().getDisplayMetrics().widthPixels / 3f);
		imageSize = new ImageSize(wh, wh);
		isTakePic = showTakePic;
	}

	@Override
	public int getCount() {
		// With the take-picture cell, the count is the number of paths plus one, so 5 paths give 6
		// cells.
		int len = mData == null ? 0 : mData.size();
		if (isTakePic) {
			len++;
		}
		return len;
	}
	@Override
	public Object getItem(int position) {
		int pos = isTakePic ? position - 1 : position;
		return mData.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_gallery_item2, null);
			holder.iv = (SquareImageView) convertView.findViewById(R.id.siv_gallery_item);
			holder.ll_takepic = (RelativeLayout) convertView.findViewById(R.id.ll_take_pic);
			holder.rl_gallery_item_icon = (RelativeLayout)convertView.findViewById(R.id.rl_gallery_item_icon);
			holder.rl_imgs = (FrameLayout)convertView.findViewById(R.id.fl_gallery_item);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility is reset on every bind, because a recycled view may have last been the
		// take-picture cell or an image cell.
		holder.rl_imgs.setVisibility(View.VISIBLE);
		holder.ll_takepic.setVisibility(View.GONE);
		if (isTakePic &&  position == 0) {
			holder.rl_imgs.setVisibility(View.GONE);
			holder.ll_takepic.setVisibility(View.VISIBLE);
		}
		// Image cells map back to a data index. With the take-picture cell shown, position 4 reads
		// mData.get(3).
		if (isTakePic && position > 0 || !isTakePic) {
			int pos = position;
			if (isTakePic) {
				pos =position -1;
			}
			holder.iv.setBackgroundResource(R.color.black_12171f);
			holder.iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (mData.get(pos) != null) {
				String url = FILE_HOST + mData.get(pos);
				holder.iv.setTag(url);
				final ViewHolder holder1= holder;
				// the tag check skips results for recycled views now showing another image
				ImageLoader.getInstance().loadImage(url, imageSize,getImageOptions() , new SimpleImageLoadingListener() {
					// The stub is shown while loading, ic_empty on failure, and the decoded bitmap
					// with CENTER_CROP on success.
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						if (holder1.iv.getTag().equals(imageUri)) {
							holder1.iv.setScaleType(ImageView.ScaleType.FIT_XY);
							holder1.iv.setImageResource(R.drawable.ic_stub);
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						if (holder1.iv.getTag().equals(imageUri)) {
							holder1.iv.setScaleType(ImageView.ScaleType.FIT_XY);
							holder1.iv.setImageResource(R.drawable.ic_empty);
						}
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if(holder1.iv.getTag().equals(imageUri)){
							holder1.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							holder1.iv.setImageBitmap(loadedImage);
							DLog.i("loadedImage size : " + loadedImage.getWidth() + "/" +loadedImage.getHeight());
						}
					}
				});

				if (mSelectImgs.containsKey(mData.get(pos))) {
					holder.rl_gallery_item_icon.setVisibility(View.VISIBLE);
				}else {
					holder.rl_gallery_item_icon.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Changes the cell count and the position mapping, so the grid is refreshed.
	 */
	public void setShowTakePic(boolean value){
		isTakePic = value;
		this.notifyDataSetChanged();
	}
	
	public boolean isTakePic(){
		return isTakePic;
	}
	
	/**
	 * position is a grid position and is shifted by one while the take-picture cell is shown.
	 * Removing a path always works. Adding one is refused with a toast once MAX_SIZE paths are
	 * held, so a tenth pick with nine selected leaves the map at nine. Either way,
	 * notifyDataSetChanged redraws the badges.
	 */
	public void updateSelect(int position){
		if (mData == null) return;
		if (mSelectImgs == null) return;
		if (isTakePic) position = position -1 ;
		String path = mData.get(position);
		if (mSelectImgs.containsKey(path)) {
			mSelectImgs.remove(path);
		}else {
			if (mSelectImgs.size() < GalleryAdapter.MAX_SIZE) {
				mSelectImgs.put(path, path);
			}else {
				ShowMessage.toastMsg(mRefer.get(), mRefer.get().getString(R.string.max_choice_imgs));
			}
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * EXACTLY scales the decode to the imageSize target, and RGB_565 stores two bytes per pixel.
	 */
	private DisplayImageOptions getImageOptions(){
		return new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	
	
	class ViewHolder {
		public SquareImageView iv;
		public RelativeLayout ll_takepic;
		public RelativeLayout rl_gallery_item_icon;
		public FrameLayout rl_imgs;
	}
}
