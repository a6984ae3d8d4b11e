/*
 * Lists channel search results behind one extra header row: position 0 shows a result or no-result
 * message, and every later position p shows channel p - 1 with its logo and name. The same
 * inflated layout serves both kinds of row, so each bind toggles the header text and the content
 * block.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ChannelInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SearchChannelAdapter extends BaseAdapter {
	LayoutInflater inflater;
	private ArrayList<ChannelInfo> mData = null;

	public SearchChannelAdapter(Context context, ArrayList<ChannelInfo> data) {
		inflater = LayoutInflater.from(context);
		mData = data;
	}

	@Override
	/**增加一条数据用于显示搜索结果文字提示*/
	public int getCount() {
		// One more than the channel count so the header always exists: null or empty data gives 1
		// row, and 3 channels give 4.
		return mData == null ? 1 : mData.size() + 1;
	}

	@Override
	public ChannelInfo getItem(int position) {
		// Position 0 is the header and has no channel, so it returns null.
		return position > 0 ? mData.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder mViewHolder;
		if (convertView == null) {
			// Inflating against the parent without attaching lets the row keep its layout
			// parameters.
			convertView = inflater.inflate(
					R.layout.layout_search_channel_item, parent, false);
			mViewHolder = new MyViewHolder(convertView);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (MyViewHolder) convertView.getTag();
		}

		// An empty or null list shows search_result_empty in the header, otherwise search_result.
		if (position == 0) {
			mViewHolder.tv_result
					.setText(mData == null || mData.size() == 0 ? R.string.search_result_empty
							: R.string.search_result);
			mViewHolder.ll_content.setVisibility(View.GONE);
			mViewHolder.tv_result.setVisibility(View.VISIBLE);

		} else {
			mViewHolder.tv_result.setVisibility(View.GONE);
			mViewHolder.ll_content.setVisibility(View.VISIBLE);
			mViewHolder.tv_name.setText(mData.get(position - 1).name);
			ImageLoader.getInstance().displayImage(
					mData.get(position - 1).logo,
					mViewHolder.civ_logo, getDisplayImageOptions());
			// 最后一条不显示底部的分割条
			if (position == getCount() - 1) {
				// With 3 channels getCount() is 4, so only position 3 hides the split; the else
				// branch restores it on recycled rows.
				mViewHolder.view_split.setVisibility(View.GONE);
			} else {
				mViewHolder.view_split.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Finds the child views once per inflated row; the header text and the channel content live in
	 * the same layout.
	 */
	private class MyViewHolder {
		TextView tv_name;
		CircleImageView civ_logo;
		LinearLayout ll_content;
		TextView tv_result;
		View view_split;

		public MyViewHolder(View convertView) {
			tv_name = (TextView) convertView.findViewById(R.id.tv_channel_name);
			civ_logo = (CircleImageView) convertView
					.findViewById(R.id.civ_channel_logo);
			ll_content = (LinearLayout) convertView
					.findViewById(R.id.ll_search_channel_content);
			tv_result = (TextView) convertView
					.findViewById(R.id.tv_search_result);
			view_split = convertView.findViewById(R.id.view_search_splite);
		}
	}

	/**
	 * Unlike the other adapters' options, no stub image is set for empty or failed logos; RGB_565
	 * halves decoded bitmap memory.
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
}
