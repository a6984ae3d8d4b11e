/*
 * Binds a list of RecommandProduct entries into card rows that show a thumbnail, a title and a
 * price, and lets the host switch the whole list into an edit mode that reveals a delete button on
 * each row. getView reuses rows through a ViewHolder stored in the row's tag and writes the
 * current position into the delete button's tag. The shared click listener reads that tag back and
 * passes the position to OnCallBack. The list is kept by reference, so after changing it the
 * caller must call notifyDataSetChanged or setEdit.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.RecommandProduct;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.joooonho.SelectableRoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LikeAdapter extends BaseAdapter {
	/**
	 * The context is held weakly, so the adapter does not keep it alive by itself.
	 */
	private WeakReference<Context> mRefer = null;
	private ArrayList<RecommandProduct> mData = null;
	private boolean isEdit = false;
	/**
	 * Top margin in pixels for the card in edit mode, computed once in the constructor from
	 * WidgetUtil.dp2pxFloat with 5; the int cast drops any fraction.
	 */
	private int padding = 0;
	private OnCallBack mCallBack = null;

	public LikeAdapter(Context cxt, ArrayList<RecommandProduct> datas,
			OnCallBack call) {
		mRefer = new WeakReference<Context>(cxt);
		mData = datas;
		padding = (int) WidgetUtil.dp2pxFloat(mRefer.get(), 5);
		mCallBack = call;
	}

	/**
	 * Every visible row is rebound, so each delete button and card margin follow the new mode.
	 */
	public void setEdit(boolean edit) {
		this.isEdit = edit;
		notifyDataSetChanged();
	}

	public boolean getEdit() {
		return isEdit;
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

	/**
	 * One listener serves every row; the position comes from the button's tag, so it names the row
	 * last bound to that button.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCallBack != null) {
				mCallBack.onDelete((Integer) v.getTag());
			}
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		LinearLayout.LayoutParams cParams = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mRefer.get()).inflate(
					R.layout.layout_like_item, null);
			holder.iv_img = (SelectableRoundedImageView) convertView
					.findViewById(R.id.iv_like_item_img);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_like_item_price);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_like_item_title);
			holder.cardview = (CardView) convertView
					.findViewById(R.id.cardview_like_item);
			holder.ibtn_delete = (ImageButton) convertView
					.findViewById(R.id.ibtn_like_item_delete);
			// The listener is attached only at inflation; recycled rows keep it.
			holder.ibtn_delete.setOnClickListener(listener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The tag is rewritten on every bind because a recycled view may have shown another
		// position.
		holder.ibtn_delete.setTag(position);
		// Both branches set fresh layout params because a recycled card may still carry the other
		// mode's margin; GONE makes the hidden button take no space.
		if (isEdit) {
			holder.ibtn_delete.setVisibility(View.VISIBLE);
			cParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			cParams.topMargin = padding;
			cParams.topMargin = padding;
			holder.cardview.setLayoutParams(cParams);
		} else {
			holder.ibtn_delete.setVisibility(View.GONE);
			cParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			cParams.topMargin = 0;
			cParams.topMargin = 0;
			holder.cardview.setLayoutParams(cParams);
		}
		RecommandProduct info = mData.get(position);
		// A null entry skips binding the image, title and price.
		if (info != null) {
			ImageLoader.getInstance().displayImage(info.thumb, holder.iv_img,
					getDisplayImageOptions());
			holder.tv_title.setText(info.title);
			// The unit string and the price are joined by one space; for example, unit U and price
			// 9.9 give "U 9.9".
			holder.tv_price.setText(mRefer.get().getString(R.string.unit) + " "
					+ info.price);
		}
		return convertView;
	}

	/**
	 * A new options object is built on each call: memory and disk caching, EXIF orientation,
	 * RGB_565 at 2 bytes per pixel, and downsampling by an integer factor.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		return builder.build();
	}

	static class ViewHolder {
		public CardView cardview = null;
		public ImageButton ibtn_delete = null;
		public SelectableRoundedImageView iv_img = null;
		public TextView tv_title = null;
		public TextView tv_price = null;
	}

	/**
	 * The implementer receives the position of the tapped row and does the removal itself.
	 */
	public static interface OnCallBack {
		void onDelete(int position);
	}
}
