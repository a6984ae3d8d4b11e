/*
 * Fills a RecyclerView with NewsInfo articles, each bound to a title, like count and image and
 * grouped under date headers. onBindViewHolder hides an item's header when isSameDay finds it
 * shares a calendar day with the item above. Otherwise it formats add_time, which is in seconds,
 * and adds the year only when isSameYear says the article is not from the current year. Clicks on
 * a row's container carry the position in the view tag to one shared listener, which forwards them
 * to the OnItemClickListener set through setOnItemClickListener. A bottom spacer view is shown
 * only under the last item.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.NewsInfo;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChannelArticleAdapter extends RecyclerView.Adapter<ChannelArticleAdapter.ViewHolder>{
	
	/**
	 * Looks up the child views once per inflated item layout so that each bind reuses them.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView tv_title , tv_num , tv_date;
		public ImageView iv_img , iv_like;
		public LinearLayout ll_date , ll_container;
		public View view_bottom;
		public ViewHolder(View v) {
			super(v);
			ll_date = (LinearLayout) v.findViewById(R.id.ll_channel_care_article_item_date);
			ll_container = (LinearLayout) v.findViewById(R.id.ll_channel_care_article_item_container);
			iv_img = (ImageView) v.findViewById(R.id.iv_channel_article_item_img);
			tv_date = (TextView) v.findViewById(R.id.tv_channel_care_article_item_date);
			tv_title = (TextView) v.findViewById(R.id.tv_channel_article_item_title);
			tv_num = (TextView) v.findViewById(R.id.tv_channel_article_item_num);
			iv_like = (ImageView) v.findViewById(R.id.iv_channel_article_item_like);
			view_bottom = v.findViewById(R.id.view_channel_article_bottom);
		}
	}
	
	private ArrayList<NewsInfo> mDataset = null;
	private int padding = 10;

	public ChannelArticleAdapter(ArrayList<NewsInfo> myDataset) {
		mDataset = myDataset;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing the parent with attachToRoot false lets the layout's own LayoutParams apply,
		// while the RecyclerView attaches the view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_channel_article_item, parent , false);
		ViewHolder vh = new ViewHolder(v);
		padding = (int) WidgetUtil.dp2pxFloat(parent.getContext(), padding);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		NewsInfo info = mDataset.get(position);
		if(info != null){
			holder.tv_title.setText(info.title);
			holder.tv_num.setText(info.likes);
			ImageLoader.getInstance().displayImage(info.img, holder.iv_img , getDisplayImageOptions());
			// Position 0 always shows its header, since isSameDay returns false for it.
			if(isSameDay(position)){
				holder.ll_date.setVisibility(View.GONE);
			}
			else{
				holder.ll_date.setVisibility(View.VISIBLE);
				// add_time is a string of seconds; multiplying by 1000 gives the milliseconds Date
				// expects. It must parse as a long here, because this method catches no
				// NumberFormatException.
				Long currDate = Long.valueOf(mDataset.get(position).add_time) * 1000;
				SimpleDateFormat format = null;
				// The year is left out only for articles from the current year by the device
				// clock; otherwise the pattern puts the year first.
				if(isSameYear(position)){
					format = new SimpleDateFormat("MM\u6708dd\u65e5");
				}
				else{
					format = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5");
				}
				holder.tv_date.setText(format.format(new Date(currDate)));
			}
		}
		// Holders are recycled, so every item sets the spacer: VISIBLE only for the last position,
		// GONE for the rest.
		if(position == mDataset.size() - 1){
			holder.view_bottom.setVisibility(View.VISIBLE);
		}
		else{
			holder.view_bottom.setVisibility(View.GONE);
		}
		// The position is stored as an Integer tag so that one shared listener can recover it
		// without creating a listener per row.
		holder.ll_container.setTag(position);
		holder.ll_container.setOnClickListener(listener);
	}

	/**
	 * Whether the item was added on the same day as the previous item.
	 */
	private boolean isSameDay(int position){
		// Days are compared by formatting both timestamps as year-month-day in the default time
		// zone. Two items one minute apart but on either side of midnight get different strings,
		// so each gets a header. A parse failure is caught and counts as a different day, which
		// shows the header.
		if(position == 0){
			return false;
		}
		else{
			try {
				Long lastDate = Long.valueOf(mDataset.get(position - 1).add_time) * 1000;
				Long currDate = Long.valueOf(mDataset.get(position).add_time) * 1000;
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String lastF = format.format(new Date(lastDate));
				String currF = format.format(new Date(currDate));
				if(lastF.equals(currF)){
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	private boolean isSameYear(int position){
		try {
			// A parse failure falls through to false, so the date is printed with its year.
			Long currDate = Long.valueOf(mDataset.get(position).add_time) * 1000;
			Calendar currC = Calendar.getInstance();
			// nowC holds the current time; only the YEAR fields of the two calendars are compared.
			Calendar nowC = Calendar.getInstance();
			currC.setTimeInMillis(currDate);
			if(nowC.get(Calendar.YEAR) == currC.get(Calendar.YEAR)){
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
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
	/**
	 * Null until setOnItemClickListener is called; clicks before then are ignored.
	 */
	private OnItemClickListener mListener = null;
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// onBindViewHolder sets an Integer tag on the container, so the unboxing cast holds
			// for the views this listener is attached to.
			int position = (Integer) v.getTag();
			if(mListener != null){
				mListener.itemClickListener(position, v);
			}
		}
	};
	@Override
	public int getItemCount() {
		return mDataset.size();
	}
	
	public void setOnItemClickListener(OnItemClickListener itemClickListener){
		this.mListener = itemClickListener;
	}

	public interface OnItemClickListener{
		public void itemClickListener(int position , View view);
	}
}
