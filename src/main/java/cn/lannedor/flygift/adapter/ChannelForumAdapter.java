/*
 * Shows a forum thread in a RecyclerView: each ForumInfo post gets an avatar, the poster's name,
 * the post text and a formatted time. When the post is a reply, it also gets a quoted block with
 * the parent post's name, time and text. Tapping the text or the row, or long-pressing the row,
 * reports the bound position, read back from the view tags, to callers registered with
 * setOnItemClickListener and setOnLongItemClickListener. Admin posters get a separate name color,
 * and the divider under the last post is hidden.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ForumInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.DLog;
import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ChannelForumAdapter extends RecyclerView.Adapter<ChannelForumAdapter.ViewHolder>{

	/**
	 * Children are looked up once per inflated item and reused on each bind.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView civ_avator;
		public TextView tv_name , tv_content , tv_time , tv_reply_name , tv_reply_time , tv_reply_content;
		public LinearLayout ll_reply_contianer , ll_contianner;
		public View v_line;
		public ViewHolder(View v) {
			super(v);
			civ_avator = (CircleImageView) v.findViewById(R.id.civ_channel_forum_item_avator);
			tv_name = (TextView) v.findViewById(R.id.tv_channel_forum_item_name);
			tv_time = (TextView) v.findViewById(R.id.tv_channel_forum_item_time);
			tv_content = (TextView) v.findViewById(R.id.tv_channel_forum_item_content);
			tv_reply_content = (TextView) v.findViewById(R.id.tv_channel_forum_item_reply_content);
			tv_reply_name = (TextView) v.findViewById(R.id.tv_channel_forum_item_reply_name);
			tv_reply_time = (TextView) v.findViewById(R.id.tv_channel_forum_item_reply_time);
			ll_reply_contianer = (LinearLayout) v.findViewById(R.id.ll_channel_forum_item_reply);
			ll_contianner = (LinearLayout) v.findViewById(R.id.ll_channel_forum_item_contianer);
			v_line = v.findViewById(R.id.view_channel_forum_item_id);
		}
	}
	private ArrayList<ForumInfo> mData = null;
	
	public ChannelForumAdapter(ArrayList<ForumInfo> data) {
		mData = data;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_channel_forum_item, null);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		ForumInfo info = mData.get(position);
		// A null entry skips all binding, so the recycled holder keeps showing what it last
		// displayed.
		if(info != null){
			// The reply block shows only when pid is not "0" and a parent post is present; failing
			// either check hides it, which also resets recycled holders. Calling equals on the
			// literal keeps a null pid from throwing, and a null pid counts as a reply.
			if(!"0".equals(info.pid) && info.parent != null){
				DLog.i(info.parent.uname);
				holder.ll_reply_contianer.setVisibility(View.VISIBLE);
				holder.tv_reply_name.setText(info.parent.uname);
				// The parent's add_time, in seconds, is multiplied by 1000 to get milliseconds.
				// This parse is outside any try block, so the value must be numeric whenever the
				// reply block is shown.
				holder.tv_reply_time.setText(TimeUtils.getDateTextByFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm", Long.valueOf(info.parent.add_time) * 1000));
				holder.tv_reply_content.setText(info.parent.info);
			}
			else{
				holder.ll_reply_contianer.setVisibility(View.GONE);
			}
			ImageLoader.getInstance().displayImage(info.avatar, holder.civ_avator, getDisplayImageOptions());
		    holder.tv_name.setText(info.uname);
		    holder.tv_content.setText(info.info);
		    // A bad add_time is caught and its stack trace printed, and tv_time keeps whatever
		    // text the recycled holder had.
		    try {
		    	holder.tv_time.setText(TimeUtils.getDateTextByFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm", Long.valueOf(info.add_time) * 1000));
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // Both clickable views carry the position as an Integer tag so the shared listeners
		    // can tell rows apart.
		    holder.ll_contianner.setTag(position);
		    holder.tv_content.setTag(position);
		    holder.tv_content.setOnClickListener(listener);
		    holder.ll_contianner.setOnClickListener(listener);
		    holder.ll_contianner.setOnLongClickListener(longClickListener);
		    // An isadmin of "1" selects the admin name color; any other value, null included,
		    // restores the normal color, which recycled holders need.
		    if("1".equals(info.isadmin)){
		    	holder.tv_name.setTextColor(Color.parseColor("#ff4258"));
		    }
		    else{
		    	holder.tv_name.setTextColor(Color.parseColor("#12171f"));
		    }
		    // INVISIBLE hides the last divider but keeps its space, so item heights do not change.
		    if(position == mData.size() - 1){
		    	holder.v_line.setVisibility(View.INVISIBLE);
		    }
		    else{
		    	holder.v_line.setVisibility(View.VISIBLE);
		    }
		}
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}
	
	private OnItemClickListener mListener = null;
	private OnLongItemClickListener mLongItemListener = null;
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the Integer set in onBindViewHolder on both the content text and the
			// container.
			int position = (Integer) v.getTag();
			if(mListener != null){
				mListener.itemClickListener(position, v);
			}
		}
	};
	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			if(mLongItemListener != null){
				mLongItemListener.longItemClickListener((Integer)v.getTag(), v);
			}
			// Returning true consumes the long press even when no listener is set, so no click
			// follows it.
			return true;
		}
	};
	public void setOnItemClickListener(OnItemClickListener itemClickListener){
		this.mListener = itemClickListener;
	}
	
	public void setOnLongItemClickListener(OnLongItemClickListener longItemClickListener){
		this.mLongItemListener = longItemClickListener;
	}

	public interface OnItemClickListener{
		public void itemClickListener(int position , View view);
	}
	public interface OnLongItemClickListener{
		public void longItemClickListener(int position , View view);
	}
	/**
	 * Builds a fresh options object on each call. Images are cached in memory and on disk, decoded
	 * as RGB_565 and downsampled by an integer factor, and ic_stub covers loading, failure and an
	 * empty URI.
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
