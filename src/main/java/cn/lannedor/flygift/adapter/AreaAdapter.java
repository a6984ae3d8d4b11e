/*
 * Feeds a ListView from a list of AreaInfo rows and shows each row's name in a layout_area_item
 * view. The list is kept by reference, not copied, so changes the caller makes to it show on the
 * next redraw.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lannedor.flygift.bean.AreaInfo;
import cn.obnenor.fans.mall.R;

import java.util.List;

/**
 * One level of the region picker (provinces, a province's cities or a city's districts): a row
 * per name.
 */
public class AreaAdapter extends BaseAdapter {

	private Context mCxt = null;
	private List<AreaInfo> mData = null;

	public AreaAdapter(Context context, List<AreaInfo> list) {
		mCxt = context;
		mData = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before any data is loaded.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public AreaInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id follows its slot, not its area, when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. Only a new row is inflated, with attachToRoot false so
		// that the ListView adds the row itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_area_item, parent, false);
		}
		TextView tv_name = (TextView) convertView.findViewById(R.id.tv_area_item_name);
		tv_name.setText(getItem(position).name);
		return convertView;
	}
}
