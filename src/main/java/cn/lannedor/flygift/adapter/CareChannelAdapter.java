/*
 * Lists followed channels: each row shows the channel logo and name as a header and, when the
 * channel has an article, a block with its image, title and likes count. Rows are recycled through
 * a ViewHolder; the header and article block share one click listener that reads the position from
 * the view's tag, opening ChannelDetailActivity with the channel id or NewsDetailActivity with the
 * article id. The last row gets bottom padding in addition to the top and side padding every row
 * has.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ChannelCareInfo;
import cn.lannedor.flygift.user.ChannelDetailActivity;
import cn.lannedor.flygift.user.NewsDetailActivity;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CareChannelAdapter extends BaseAdapter {

	/**
	 * Public weak reference to the context, read when inflating rows and starting screens.
	 */
	public WeakReference<Context> mRefer = null;
	private ArrayList<ChannelCareInfo> mData = null;

	/**
	 * Starts at 10; the constructor overwrites it with WidgetUtil.dp2pxFloat's result for 10,
	 * truncated to int, and that value pads every row.
	 */
	private int padding = 10;

	public CareChannelAdapter(Context context, ArrayList<ChannelCareInfo> list) {
		mRefer = new WeakReference<Context>(context);
		padding = (int) WidgetUtil.dp2pxFloat(context, padding);
		mData = list;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public ChannelCareInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Click listeners are attached only at inflation; the position tags set at the end of each
		// bind tell them which row they serve.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mRefer.get()).inflate(
					R.layout.layout_care_channel_itm, null);
			holder.ll_container = (LinearLayout) convertView
					.findViewById(R.id.ll_care_channel_item);
			holder.rl_item_1 = (RelativeLayout) convertView
					.findViewById(R.id.rl_care_channel_item_1);
			holder.rl_item_head = (RelativeLayout) convertView
					.findViewById(R.id.rl_care_channel_item_head);
			holder.civ_logo = (CircleImageView) convertView
					.findViewById(R.id.civ_care_channel_item_logo);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_care_channel_item_name);
			holder.iv_item_1 = (ImageView) convertView
					.findViewById(R.id.iv_care_channel_item_img1);
			holder.iv_item_like1 = (ImageView) convertView
					.findViewById(R.id.iv_care_channel_item_like1);
			holder.tv_item_title1 = (TextView) convertView
					.findViewById(R.id.tv_care_channel_item_title1);
			holder.tv_item_num1 = (TextView) convertView
					.findViewById(R.id.tv_care_channel_item_num1);
			holder.rl_item_head.setOnClickListener(listener);
			holder.rl_item_1.setOnClickListener(listener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ChannelCareInfo info = mData.get(position);
		// Logo and name are bound for every entry. A channel without an article hides the article
		// area, so it shows no previous row's article and offers nothing to open.
		if (info != null) {
			ImageLoader.getInstance().displayImage(info.logo, holder.civ_logo,
					getDisplayImageOptions());
			holder.tv_name.setText(info.name);
			holder.rl_item_1.setVisibility(info.article == null ? View.GONE : View.VISIBLE);
		}
		// Article image, likes and title fill the block made visible above.
		if (info != null && info.article != null) {
			ImageLoader.getInstance().displayImage(info.article.img,
					holder.iv_item_1, getDisplayImageOptions());
			holder.tv_item_num1.setText(info.article.likes);
			holder.tv_item_title1.setText(info.article.title);
		}
		// the last item also gets bottom padding
		if (position == mData.size() - 1) {
			holder.ll_container.setPadding(padding, padding, padding, padding);
		} else {
			holder.ll_container.setPadding(padding, padding, padding, 0);
		}
		// Both clickable areas carry the row index for the shared listener.
		holder.rl_item_1.setTag(position);
		holder.rl_item_head.setTag(position);
		return convertView;
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The bound check skips taps whose tagged index lies past the current end of the list.
			int position = (Integer) v.getTag();
			if (position < mData.size()) {
				ChannelCareInfo info = mData.get(position);
				Bundle bundle = null;
				Intent intent = null;
				switch (v.getId()) {
				// The article area is visible only for channels with an article, so a tap here
				// relies on info.article being set.
				case R.id.rl_care_channel_item_1:
					bundle = new Bundle();
					bundle.putString("NewsDetailActivity:id", info.article.id);
					intent = new Intent(mRefer.get(), NewsDetailActivity.class);
					intent.putExtras(bundle);
					mRefer.get().startActivity(intent);
					break;
				case R.id.rl_care_channel_item_head:
					bundle = new Bundle();
					bundle.putString("channel_datail_activity:id", info.id);
					intent = new Intent(mRefer.get(), ChannelDetailActivity.class);
					intent.putExtras(bundle);
					mRefer.get().startActivity(intent);
					break;
				}
			}
		}
	};

	/**
	 * Builds a new options object per call: memory and disk caching, EXIF orientation applied,
	 * RGB_565, integer subsampling, and the stub for loading, failure and an empty URI.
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
	 * Caches the row's views; it is stored as the row's tag.
	 */
	static class ViewHolder {
		public LinearLayout ll_container;
		public RelativeLayout rl_item_1;
		public RelativeLayout rl_item_head;
		public ImageView iv_item_1;
		public ImageView iv_item_like1;
		public TextView tv_item_title1;
		public TextView tv_item_num1;
		public CircleImageView civ_logo;
		public TextView tv_name;
	}
}
