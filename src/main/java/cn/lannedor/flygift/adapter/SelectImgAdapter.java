/*
 * Feeds a grid of picked image paths, each shown as a square, center-cropped thumbnail. While
 * fewer paths than the limit are picked, one more cell follows them showing an add icon. getCount
 * decides whether that trailing cell exists, and getView draws every position at or past the data
 * size as that cell.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.obnenor.fans.mall.R;

import com.lannedor.widget.SquareImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SelectImgAdapter extends BaseAdapter {

	private ArrayList<String> mData = null;
	/**
	 * Holds the context weakly, and getView reads it only when it creates a new cell, so the
	 * context must still be alive whenever the grid needs fresh cells.
	 */
	private WeakReference<Context> mRefer = null;
	private int MAX_SIZE = 0;

	public SelectImgAdapter(Context context , ArrayList<String> data , int maxSize) {
		mData = data;
		mRefer = new WeakReference<Context>(context);
		MAX_SIZE = maxSize;
	}

	@Override
	public int getCount() {
		// One extra slot for the "add image" cell until the limit is reached
		if(mData == null) return 1;
		// Example: with a limit of 9, nine paths give nine cells and no add cell, while four paths
		// give five cells.
		if(mData.size() == MAX_SIZE) {
			return MAX_SIZE;
		}
		return mData.size() + 1;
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
		SquareImageView siv = null;
		if(convertView == null) {
			siv = new SquareImageView(mRefer.get());
			convertView = siv;
			convertView.setTag(siv);
		}
		else {
			siv = (SquareImageView)convertView.getTag();
		}
		if(mData != null) {
			if(position >= mData.size()) {
				siv.setUrl(null);
				siv.setImageResource(R.drawable.ic_add_img);
			}
			else {
				String path = mData.get(position);
				if(!path.startsWith("file://")) {
					path = "file://" + path;
				}
				siv.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP).setUrl(path);
			}
		}
		else {
			siv.setUrl(null);
			siv.setImageResource(R.drawable.ic_add_img);
		}
		return convertView;
	}

	public int getDataSize() {
		return mData == null ? 0 : mData.size();
	}
}
