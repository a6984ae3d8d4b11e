package com.lannedor.widget.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter whose rows fall into sections. Rows next to each other with the same header id
 * share one section header, shown above the section's first row.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * The header view of the section that row position belongs to. convertView is an earlier
	 * header view to reuse, or null.
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * The id of the section that row position belongs to.
	 */
	long getHeaderId(int position);
}
