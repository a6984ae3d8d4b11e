/*
 * Binds a list of EventInfo to rows that show each event's title, its alert date and a day figure
 * from TimeUtils.getDistanceDay, with a separator line between rows. Rows are recycled through a
 * ViewHolder kept in the view's tag, and every bind sets each field again, so no value is left
 * over from a recycled row.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lannedor.flygift.bean.EventInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.TimeUtils;

import java.util.List;

public class ContactEventAdapter extends BaseAdapter{

	private Context mCxt = null;
	private List<EventInfo> mData = null;
	
	public ContactEventAdapter(Context cxt,List<EventInfo> data) {
		mCxt = cxt;
		mData = data;
		
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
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
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_contact_even_item, null);
			viewHolder.tv_space = (TextView) convertView.findViewById(R.id.tv_contact_event_item_space);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_contact_event_item_time);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_contact_event_item_title);
			viewHolder.v_splite = convertView.findViewById(R.id.v_contact_event_item);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The separator is hidden only on the last row. Every other row makes it visible again,
		// because a recycled view that was last may come back with it gone.
		if (position == mData.size() -1) {
			viewHolder.v_splite.setVisibility(View.GONE);
		}else {
			viewHolder.v_splite.setVisibility(View.VISIBLE);
			
		}
		EventInfo info = mData.get(position);
		viewHolder.tv_title.setText(info.title);
		
		// alert_time holds seconds, so it is multiplied by 1000 to get milliseconds. An empty
		// value gives 0, and a non-numeric one makes Long.parseLong throw NumberFormatException.
		long time_millis = TextUtils.isEmpty(info.alert_time) ? 0 : Long.parseLong(info.alert_time);
		viewHolder.tv_time.setText(TimeUtils.getDateTextByFormat("yyyy年MM月dd日", time_millis * 1000));
		String spaceFormat = mCxt.getString(R.string.event_space_time);
		viewHolder.tv_space.setText(String.format(spaceFormat, TimeUtils.getDistanceDay(time_millis * 1000)));
		
		return convertView;
	}


	
	public class ViewHolder{
		public TextView tv_title;
		public TextView tv_space;
		public TextView tv_time;
		public View v_splite;
	}
}
