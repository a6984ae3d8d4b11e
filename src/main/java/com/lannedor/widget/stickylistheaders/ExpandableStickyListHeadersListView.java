package com.lannedor.widget.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A ListView of sections: each section's first row carries the section header above it. Row
 * positions are the adapter's positions, so setOnItemClickListener gets the adapter's position
 * and parent.getAdapter().getItem(position) gives the adapter's item.
 */
public class ExpandableStickyListHeadersListView extends ListView {

	private SectionAdapter mSectionAdapter = null;

	public ExpandableStickyListHeadersListView(Context context) {
		super(context);
	}

	public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableStickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(StickyListHeadersAdapter adapter) {
		if (mSectionAdapter != null) {
			mSectionAdapter.release();
			mSectionAdapter = null;
		}
		if (adapter != null) {
			mSectionAdapter = new SectionAdapter(adapter);
		}
		super.setAdapter(mSectionAdapter);
	}

	/**
	 * Shows the adapter's rows, each in a RowView that adds the section header above a section's
	 * first row.
	 */
	private static class SectionAdapter extends BaseAdapter {

		private final StickyListHeadersAdapter mDelegate;
		private final DataSetObserver mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		SectionAdapter(StickyListHeadersAdapter delegate) {
			mDelegate = delegate;
			mDelegate.registerDataSetObserver(mObserver);
		}

		void release() {
			mDelegate.unregisterDataSetObserver(mObserver);
		}

		@Override
		public int getCount() {
			return mDelegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mDelegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mDelegate.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mDelegate.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return mDelegate.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return mDelegate.getItemViewType(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mDelegate.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mDelegate.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowView row = convertView instanceof RowView ? (RowView) convertView : new RowView(parent.getContext());
			View item = mDelegate.getView(position, row.mItem, row);
			boolean sectionStart = position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
			View header = null;
			if (sectionStart) {
				header = mDelegate.getHeaderView(position, row.mHeader, row);
				// The header takes its own touches, so only the row part opens the item.
				header.setClickable(true);
			}
			row.set(header, item);
			return row;
		}
	}

	private static class RowView extends LinearLayout {

		View mHeader = null;
		View mItem = null;

		RowView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		/**
		 * header may be null (a row inside a section); the last header is kept for reuse.
		 */
		void set(View header, View item) {
			removeAllViews();
			if (header != null) {
				mHeader = header;
				detach(header);
				addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			mItem = item;
			detach(item);
			ViewGroup.LayoutParams lp = item.getLayoutParams();
			int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, height));
		}

		private void detach(View view) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
	}
}
