/*
 * Binds EventInfo rows into a list grouped by each item's group string. The first row of a group
 * shows a header with that string, and each row's background is picked from its neighbours' groups
 * so that a group reads as one block. Each bind also looks up the ContcatsInfo with the item's uid
 * through ActiveAndroid to fill in the name and avatar. The Context is held through a
 * WeakReference, and rows are recycled through a ViewHolder stored in the view's tag.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.EventInfo;
import cn.obnenor.fans.mall.R;

import com.activeandroid.query.Select;
import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.List;

public class EventAdapter extends BaseAdapter{

	private List<EventInfo> mData = null;
	private WeakReference<Context> mRefer = null;
	public EventAdapter(Context cxt,List<EventInfo> data) {
		mRefer = new WeakReference<Context>(cxt);
		mData = data;
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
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
			convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_frients_event_item, null);
			
			holder.ll_header = (LinearLayout)convertView.findViewById(R.id.ll_event_item_head);
			holder.ll_content = (LinearLayout)convertView.findViewById(R.id.ll_event_item_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_event_item_time);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_event_item_name);
			holder.tv_msg = (TextView) convertView.findViewById(R.id.tv_event_item_event);
			holder.civ_avater = (CircleImageView) convertView.findViewById(R.id.civ_event_item);
			holder.tv_header = (TextView)convertView.findViewById(R.id.tv_event_item_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		EventInfo info = mData.get(position);
		String currentTime = info.group;
		if (info != null) {
			// A row drops its header and joins the previous row's group when it is not the first
			// row and its group is null or equal to the previous one. Example with groups A, A, B:
			// row 0 shows header A and, since row 1 is also A, gets the top background. Row 1 gets
			// the center background here. Row 2 differs from A, so it shows header B and, being
			// last, gets the all background.
			if (position != 0 && (currentTime == null || currentTime.equals(((EventInfo)getItem(position-1)).group))) {
				holder.ll_header.setVisibility(View.GONE);
				holder.ll_content.setBackgroundResource(R.drawable.selector_event_item_center);
			}else if(!TextUtils.isEmpty(currentTime)){
				holder.ll_header.setVisibility(View.VISIBLE);
				holder.tv_header.setText(currentTime);
				// A headed row that is alone in its group, because the next row's group differs or
				// it is the last row, gets the all background; otherwise it gets the top one.
				if ((position + 1 < mData.size() && !currentTime.equals(((EventInfo)getItem(position + 1)).group)) || position == mData.size() - 1) {
					holder.ll_content.setBackgroundResource(R.drawable.selector_event_item_all);
				}else {
					holder.ll_content.setBackgroundResource(R.drawable.selector_event_item_top);
				}
			}else{
				holder.ll_header.setVisibility(View.GONE);
			}
			// Replaces the background with bottom when the previous row shares this group and a
			// following row has a different group. In the A, A, B example, row 1 ends with bottom
			// instead of center.
			if (position > 0 && currentTime != null && currentTime.equals(((EventInfo)getItem(position - 1)).group) && (position + 1 < mData.size() && !currentTime.equals(((EventInfo)getItem(position + 1)).group))) {
				holder.ll_content.setBackgroundResource(R.drawable.selector_event_item_bottom);
			}
		}
		
		// Each bind runs a local ContcatsInfo lookup by uid. With no match, the name is left blank
		// and the avatar shows the stub, not a recycled row's avatar.
		ContcatsInfo cInfo = new Select().from(ContcatsInfo.class).where("uid=?",info.uid).executeSingle();
		String name = "";
		if (cInfo != null) {
			ImageLoader.getInstance().displayImage(cInfo.avatar_thumb, holder.civ_avater,getDisplayImageOptions());
			name = cInfo.getShowName();
		}else{
			ImageLoader.getInstance().displayImage(null, holder.civ_avater,getDisplayImageOptions());
		}
		holder.tv_name.setText(name);
		// The message line shows the event's name, or its title when the name is empty.
		String msg = TextUtils.isEmpty(info.name) ? info.title : info.name;
		holder.tv_msg.setText(msg);
		// alert_time is in seconds and is scaled to milliseconds. An empty value becomes 0, and
		// only the month and day are shown.
		String time_msg = TimeUtils.getDateTextByFormat("MM月dd日", TextUtils.isEmpty(info.alert_time)? 0 : (Long.parseLong(info.alert_time) * 1000));
		holder.tv_time.setText(time_msg);
		return convertView;
	}
	
	/**
	 * Builds a new options object on each call. Memory and disk caching are both on, and ic_stub
	 * also covers a failed load.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.showImageForEmptyUri(R.drawable.ic_stub);
		builder.showImageOnFail(R.drawable.ic_stub);
		return builder.build();
	}
	
	
	class ViewHolder{
		public LinearLayout ll_header = null;
		public CircleImageView civ_avater = null;
		public TextView tv_name = null;
		public TextView tv_time = null;
		public TextView tv_msg = null;
		public LinearLayout ll_content = null;
		public TextView tv_header = null;
	}
}
