/*
 * Lists subjects through a ViewHolder row of image, name and intro. Images load with the hosting
 * BaseActivity's display options, and that activity also inflates the rows. The list is held by
 * reference, so the adapter shows whatever the caller has put in it.
 */
package cn.lannedor.flygift.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.SubjectInfo;
import cn.obnenor.fans.mall.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The subject list: each subject's banner (its tile image when it has none), name and intro. The
 * list may be null until the first page arrives.
 */
public class SubjectAdapter extends BaseAdapter {

	private BaseActivity mActivity = null;
	private ArrayList<SubjectInfo> mData = null;

	public SubjectAdapter(BaseActivity activity, ArrayList<SubjectInfo> list) {
		mActivity = activity;
		mData = list;
	}

	@Override
	public int getCount() {
		// A null list reads as zero rows, so the list can be shown empty until data is set.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public SubjectInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflating only when nothing is recycled, and keeping the holder in the tag, avoids
		// repeated view lookups while scrolling.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.layout_subject_item, parent, false);
			holder = new ViewHolder();
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_subject_item_img);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_subject_item_name);
			holder.tv_intro = (TextView) convertView.findViewById(R.id.tv_subject_item_intro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SubjectInfo info = getItem(position);
		holder.tv_name.setText(info.name);
		holder.tv_intro.setText(info.intro);
		// The intro is hidden (GONE, not INVISIBLE) when empty, so the row takes no space for it.
		// The text is still set first, so a recycled row never shows a stale intro.
		holder.tv_intro.setVisibility(TextUtils.isEmpty(info.intro) ? View.GONE : View.VISIBLE);
		// The banner is preferred. An empty or null banner falls back to img.
		String img = TextUtils.isEmpty(info.banner) ? info.img : info.banner;
		// A fresh option set comes from the activity on each bind.
		ImageLoader.getInstance().displayImage(img, holder.iv_img, mActivity.getDisplayImageOptions());
		return convertView;
	}

	class ViewHolder {
		ImageView iv_img;
		TextView tv_name;
		TextView tv_intro;
	}
}
