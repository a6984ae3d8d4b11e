/*
 * Shows MsgInfo entries as rows with the message text and a formatted timestamp, reusing inflated
 * rows through a ViewHolder kept in the row's tag. getItem returns null, so callers that need an
 * entry read their own list.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lannedor.flygift.bean.MsgInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.TimeUtils;

import java.util.ArrayList;

public class MsgItemAdapter extends BaseAdapter {

	private Context mCxt = null;
	private ArrayList<MsgInfo> mData = null;

	public MsgItemAdapter(Context cxt, ArrayList<MsgInfo> datas) {
		this.mCxt = cxt;
		this.mData = datas;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mCxt).inflate(
					R.layout.layout_msg_item, null);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_msg_item_content);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_msg_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MsgInfo info = mData.get(i);
		// add_time is read as seconds and multiplied by 1000 to get milliseconds; for example,
		// "1500000000" gives 1500000000000. A null or empty value becomes 0, and its formatted
		// text depends on TimeUtils.
		long time = TextUtils.isEmpty(info.add_time) ? 0 : Long
				.parseLong(info.add_time) * 1000;
		holder.tv_time.setText(TimeUtils.getDateTextByFormat(
				"yyyy-MM-dd HH:mm:ss", time));
		holder.tv_content.setText(info.message);
		return convertView;
	}

	class ViewHolder {
		public TextView tv_content = null;
		public TextView tv_time = null;
	}
}
