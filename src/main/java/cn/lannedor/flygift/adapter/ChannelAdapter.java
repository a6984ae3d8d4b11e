/*
 * Binds a list of ChannelInfo entries to reusable rows, each showing a background image, a round
 * logo, the name, the slogan, and article and follower counts. getView reuses the ViewHolder kept
 * in a recycled row's tag and loads both images through the shared ImageLoader. It builds the
 * count strings from string resources reached through a weakly held Context. Pixel padding is
 * computed once in the constructor, and each bind sets it so that only the last row gets bottom
 * padding.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ChannelInfo;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ChannelAdapter extends BaseAdapter{

	/**
	 * Held weakly, so get() returns null once the Context is collected; getView needs it to still
	 * be reachable for inflating and for the count strings.
	 */
	private WeakReference<Context> mRefer = null;
	private ArrayList<ChannelInfo> mData = null;
	private int padding = 10;

	public ChannelAdapter(Context cxt , ArrayList<ChannelInfo> data){
		this.mRefer = new WeakReference<Context>(cxt);
		this.mData = data;
		// Converted once here. padding starts at 10 and is passed through WidgetUtil.dp2pxFloat, and
		// the result is kept for every row.
		padding = (int) WidgetUtil.dp2pxFloat(cxt, padding);
	}
	
	@Override
	public int getCount() {
		// A null list is reported as zero rows, so the view asks for no items.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public ChannelInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// No recycled row is available, so one is inflated and its children are looked up once and
		// kept in the tag; later binds of this row skip findViewById.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_recommand_channel_item, null);
			holder.iv_bg = (ImageView) convertView.findViewById(R.id.iv_recommand_channel_item);
			holder.civ_logo = (CircleImageView) convertView.findViewById(R.id.civ_recommand_channel_item);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_recommand_channel_item_name);
			holder.tv_intro = (TextView) convertView.findViewById(R.id.tv_recommand_channel_item_intro);
			holder.tv_article_num = (TextView) convertView.findViewById(R.id.tv_recommand_channel_item_articlenum);
			holder.tv_recommand_num = (TextView) convertView.findViewById(R.id.tv_recommand_channel_item_recommandnum);
			holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_recommand_channel_item);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		ChannelInfo info = mData.get(position);
		// A null entry leaves the recycled row's previous images and text in place; only the
		// padding below is still reset.
		if(info != null){
			ImageLoader.getInstance().displayImage(info.img , holder.iv_bg , getDisplayImageOptions());
			ImageLoader.getInstance().displayImage(info.logo , holder.civ_logo , getDisplayImageOptions());
			holder.tv_name.setText(info.name);
			holder.tv_intro.setText(info.slogan);
			// Each count is joined to its unit resource with one space, so an article_count of 12
			// shows as "12", a space, then the article_unit string.
			String article_num = info.article_count + " " + mRefer.get().getString(R.string.article_unit);
			String follow_num = info.follows + " " + mRefer.get().getString(R.string.channel_care_num);
			holder.tv_article_num.setText(article_num);
			holder.tv_recommand_num.setText(follow_num);
		}
		// Padding is reapplied on every bind because rows are recycled: a row that was last and is
		// later bound to an earlier position has its bottom padding set back to 0.
		if(position == mData.size() - 1){
			holder.ll_container.setPadding(padding, padding, padding, padding);
		}
		else{
			holder.ll_container.setPadding(padding, padding, padding, 0);
		}
		return convertView;
	}
	
	static class ViewHolder{
		public TextView tv_name , tv_intro , tv_article_num , tv_recommand_num;
		public ImageView iv_bg;
		public CircleImageView civ_logo;
		public LinearLayout ll_container;
	}
	/**
	 * Builds a new options object on each call. Images are cached in memory and on disk, decoded
	 * as RGB_565 (two bytes per pixel, no alpha) and downsampled by an integer factor. ic_stub is
	 * shown while loading, on failure and for an empty URI.
	 */
	private DisplayImageOptions getDisplayImageOptions(){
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
}
