/*
 * Adapts a list of ContcatsInfo to a sticky-header ListView with a side index bar. getView draws
 * the avatar and shown name through a ViewHolder. getHeaderView and getHeaderId group the rows by
 * their head letter, and the three SectionIndexer methods map between letters and positions. Every
 * grouping method reads the letter through getHead, which turns an empty head into "#", so
 * headers, header ids and sections always agree. Sections are rebuilt from the whole list on each
 * call, in the order letters first appear, so the list must be sorted by head for each letter to
 * form one block.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.widget.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline contacts grouped under their index letter (ContcatsInfo.head, "#" last, as the list is
 * sorted): avatar and shown name (remark, else nickname). The sections let the side index bar
 * jump to a letter.
 */
public class ContcatsAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	private Context mCxt = null;
	private List<ContcatsInfo> mData = null;

	public ContcatsAdapter(Context context, List<ContcatsInfo> list) {
		mCxt = context;
		mData = list;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public ContcatsInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row stores its ViewHolder as the view's tag. A recycled row gets the holder back
		// from the tag instead of looking up its child views again.
		if (convertView == null) {
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_contcats_item, parent, false);
			holder = new ViewHolder();
			holder.iv_avatar = (ImageView) convertView.findViewById(R.id.civ_contcats_item_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_contcats_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ContcatsInfo info = getItem(position);
		holder.tv_name.setText(info.getShowName());
		// A new option set is built on every bind. The ic_stub placeholder shows while the avatar
		// loads, when the load fails and when the URL is empty.
		ImageLoader.getInstance().displayImage(info.avatar_thumb, holder.iv_avatar, getDisplayImageOptions());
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
		// The header id is the letter's character code, so rows with the same letter share one
		// header: "B" gives 66 and "#" gives 35.
		return getHead(position).charAt(0);
	}

	@Override
	public Object[] getSections() {
		// Each call walks every row, and contains also scans the sections found so far, so the
		// cost grows with rows times letters.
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
		// An index outside the section array returns -1 without scanning any rows.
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
		// The sections are built from the same rows, so any valid position's letter is found
		// above; 0 is only a fallback.
		return 0;
	}

	private String getHead(int position) {
		String head = getItem(position).head;
		// TextUtils.isEmpty treats null and "" alike, so both map to "#".
		return TextUtils.isEmpty(head) ? "#" : head;
	}

	/**
	 * Memory and disk caching, EXIF rotation, RGB_565 (two bytes per pixel instead of four) and
	 * subsampled decoding, with ic_stub as the placeholder.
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

	class ViewHolder {
		ImageView iv_avatar;
		TextView tv_name;
	}
}
