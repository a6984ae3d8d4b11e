/*
 * Binds a list of NewsInfo items to list rows that show a title, a likes count and an image loaded
 * through Universal Image Loader. getView inflates a row only when no recycled view is passed in.
 * It caches the child views in a ViewHolder stored as the row's tag, so a rebind only sets text
 * and starts a new image load with the options from getDisplayImageOptions. During each load the
 * image view's tag moves from the item's image URL to 0 when loading starts, then to the loaded
 * bitmap's height when it completes.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.NewsInfo;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

	private ArrayList<NewsInfo> mData = null;
	private ImageSize mImageSize = null;
	private int height = 0;

	private BaseActivity mCxt = null;

	public NewsAdapter(BaseActivity cxt, ArrayList<NewsInfo> list) {
		mData = list;
		mCxt = cxt;
		if (mCxt != null) {
			// Converts 180 dp to pixels for the current density; at density 2.0 this is 360 px,
			// and mImageSize pairs it with the full screen width.
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, cxt.getResources().getDisplayMetrics());
			mImageSize = new ImageSize(cxt.getResources().getDisplayMetrics().widthPixels, height);
		}
	}

	@Override
	public int getCount() {
		// No row can be inflated without a context, so the adapter reports zero items even when a
		// list is set.
		if (mCxt == null || mData == null) {
			return 0;
		}
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_news_item, null);
			holder = new ViewHolder();
			holder.iv = (ImageView) convertView.findViewById(R.id.iv_news_item_img);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_news_item_num);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_news_item_title);
			holder.iv_like = (ImageView) convertView.findViewById(R.id.iv_news_item_like);
			holder.tv_category = (TextView) convertView.findViewById(R.id.tv_news_item_category);
			// The category label is hidden once, when the row is created, and rebinding never
			// shows it again.
			holder.tv_category.setVisibility(View.GONE);
			Matrix matrix = holder.iv.getImageMatrix();
			// Shifts the image matrix up by 30 dp; this happens only for newly inflated rows.
			matrix.postTranslate(0, - WidgetUtil.dp2pxFloat(mCxt, 30));
			holder.iv.setImageMatrix(matrix);
			convertView.setTag(holder);

			// The like icon is the same for every item, so it is loaded once per inflated row and
			// not on each rebind.
			ImageLoader.getInstance().displayImage("drawable://2130837719", holder.iv_like, getDisplayImageOptions());
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder != null) {

			holder.iv.setTag(mData.get(position).img);

			holder.tv_title.setText(mData.get(position).title);
			holder.tv_num.setText(mData.get(position).likes);

			holder.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// holder is final so the listener can reach it; the callbacks overwrite the tag set
			// just above.
			ImageLoader.getInstance().displayImage(mData.get(position).img, holder.iv, getDisplayImageOptions(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					holder.iv.setTag(loadedImage.getHeight());
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					super.onLoadingStarted(imageUri, view);
					holder.iv.setTag(0);
				}
			});
		}
		return convertView;
	}

	/**
	 * A new options object is built on every call. RGB_565 stores 2 bytes per pixel instead of the
	 * 4 used by ARGB_8888, and IN_SAMPLE_INT decodes with an integer subsampling factor. The same
	 * stub drawable covers an empty URI, a failed load and the loading state.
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

	/**
	 * Holds a row's child views so rebinding skips findViewById; one instance lives in each row's
	 * tag.
	 */
	public class ViewHolder {
		public ImageView iv;
		public TextView tv_num;
		public TextView tv_title;
		public ImageView iv_like;
		public TextView tv_category;
	}
}
