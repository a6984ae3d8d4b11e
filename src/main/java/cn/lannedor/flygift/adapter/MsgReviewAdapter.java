/*
 * Renders MsgCommentInfo comments as rows with an avatar, a name, a time, the comment text, the
 * text of the comment it replies to, and a badge. The child views and a BadgeView attached to the
 * row's container are created once per inflated row and kept in the ViewHolder. getView then
 * rebinds every field on each call, clearing the reply text and hiding the badge where they don't
 * apply, so a recycled row never shows the previous comment's state.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.MsgCommentInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.BadgeView;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MsgReviewAdapter extends BaseAdapter {

	private ArrayList<MsgCommentInfo> mData = null;
	/**
	 * The context is held weakly; the constructor and getView read it through get().
	 */
	private WeakReference<Context> mRefer = null;

	public MsgReviewAdapter(Context cxt, ArrayList<MsgCommentInfo> datas) {
		mData = datas;
		mRefer = new WeakReference<Context>(cxt);
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public MsgCommentInfo getItem(int i) {
		return mData.get(i);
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
			convertView = LayoutInflater.from(mRefer.get()).inflate(
					R.layout.layout_msg_review_item, null);
			holder.civ_avatar = (CircleImageView) convertView
					.findViewById(R.id.civ_msg_review_item_avator);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_msg_review_item_name);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_msg_review_item_time);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_msg_review_item_content);
			holder.tv_reply_content = (TextView) convertView
					.findViewById(R.id.tv_msg_review_item_reply_content);
			holder.ll_contianer = (LinearLayout) convertView
					.findViewById(R.id.ll_msg_review_contianer);
			// The badge targets ll_contianer, and its position, margin and size are set only here,
			// once per inflated row. Later binds only show or hide it.
			holder.badgeView = new BadgeView(mRefer.get(), holder.ll_contianer);
			holder.badgeView.setBadgePosition(2);
			holder.badgeView.setBadgeMargin(8);
			holder.badgeView.setBadgeSize(8);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MsgCommentInfo info = mData.get(i);
		if (info != null) {
			ImageLoader.getInstance().displayImage(info.avatar,
					holder.civ_avatar, getDisplayImageOptions());
			// add_time must hold a number of seconds; Long.valueOf throws NumberFormatException on
			// null or non-numeric text. The value is multiplied by 1000 for milliseconds.
			holder.tv_time
					.setText(TimeUtils.getDateTextByFormat("yyyy年MM月dd日 HH:mm",
							Long.valueOf(info.add_time) * 1000));
			holder.tv_name.setText(info.uname);
			holder.tv_content.setText(info.info);
			if(info.parent != null){
				holder.tv_reply_content.setText(info.parent.info);
			}else{
				// clear text left over from a recycled row
				holder.tv_reply_content.setText("");
			}
			// The badge shows only when read is exactly "1"; any other value, including null,
			// hides it. Calling equals on the literal keeps a null from throwing.
			if("1".equals(info.read)){
				holder.badgeView.show();
			}else{
				holder.badgeView.hide();
			}
		}
		return convertView;
	}

	static class ViewHolder {
		public CircleImageView civ_avatar = null;
		public TextView tv_name = null;
		public TextView tv_time = null;
		public TextView tv_content = null;
		public TextView tv_reply_content = null;
		public LinearLayout ll_contianer = null;
		public BadgeView badgeView = null;
	}

	/**
	 * Besides the caching and decoding settings, ic_stub is shown for an empty URI, a failure and
	 * while loading. This means a recycled avatar view never keeps the previous user's picture
	 * during a load.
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
}
