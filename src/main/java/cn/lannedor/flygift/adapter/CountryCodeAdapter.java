/*
 * Adapts the dial-code list to a sticky-header ListView with an index bar. Each row shows the
 * country name and its code. Headers, header ids and sections all take the letter from getHead, so
 * rows with an empty head are grouped together under "#". Sections keep the order in which letters
 * first appear, so the list has to arrive already sorted by head.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.lannedor.flygift.bean.CountryCodeInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.widget.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Dial codes grouped under their index letter (CountryCodeInfo.head, set and sorted by
 * CountryCodeActivity). The sections let the side index bar jump to a letter.
 */
public class CountryCodeAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	private Context mCxt = null;
	private List<CountryCodeInfo> mData = null;

	public CountryCodeAdapter(Context context, List<CountryCodeInfo> list) {
		mCxt = context;
		mData = list;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public CountryCodeInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The ViewHolder is created once per inflated row and kept in its tag, so recycled rows
		// skip the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_country_code_item, parent, false);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_country_code_item_name);
			holder.tv_code = (TextView) convertView.findViewById(R.id.tv_country_code_item_code);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CountryCodeInfo info = getItem(position);
		holder.tv_name.setText(info.country);
		// The code is stored without a sign and shown with one: a code of 86 is shown as "+86".
		holder.tv_code.setText("+" + info.code);
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_sticky_index_header, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_sticky_index_header)).setText(getHead(position));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows share a header exactly when their head strings start with the same character. For
		// example, "A" maps to 65.
		return getHead(position).charAt(0);
	}

	@Override
	public Object[] getSections() {
		// The sections list is recomputed from scratch on every call, so it always matches the
		// current data without any cache to clear.
		ArrayList<String> sections = new ArrayList<String>();
		for (int i = 0; i < getCount(); i++) {
			String head = getHead(i);
			if (!sections.contains(head)) {
				sections.add(head);
			}
		}
		return sections.toArray();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		Object[] sections = getSections();
		// An index out of range gives -1, and so does a section whose letter no row carries.
		if (sectionIndex < 0 || sectionIndex >= sections.length) {
			return -1;
		}
		for (int i = 0; i < getCount(); i++) {
			if (getHead(i).equals(sections[sectionIndex])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		Object[] sections = getSections();
		String head = getHead(position);
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(head)) {
				return i;
			}
		}
		// A valid position's letter is always among the sections built from the same rows, so 0 is
		// only a fallback.
		return 0;
	}

	private String getHead(int position) {
		String head = getItem(position).head;
		// A null or empty head is shown, grouped and indexed as "#".
		return TextUtils.isEmpty(head) ? "#" : head;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_code;
	}
}
