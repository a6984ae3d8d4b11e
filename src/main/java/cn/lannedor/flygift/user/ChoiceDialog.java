/*
 * Shows a bottom-anchored, full-width dialog that offers a grid of choices, with a cancel button
 * and an optional title. Callers configure it through showTitle, setTitle, setData or setAdapter,
 * and setOnItemClickList, and then call show, which applies that configuration each time. A
 * caller-supplied adapter takes priority over a plain string list. The string list is shown
 * through the inner MyAdapter. Any item click is forwarded to the caller's listener and then
 * closes the dialog.
 */
package cn.lannedor.flygift.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.lannedor.flygift.R;

import com.lannedor.widget.WrapHeightGridView;

import java.util.ArrayList;

public class ChoiceDialog extends Dialog {
	private Button mBtn = null;
	private TextView mTitle = null;
	private WrapHeightGridView mGridView = null;
	private ArrayList<String> mData = null;
	private AdapterView.OnItemClickListener mItemClickListener = null;
	private ListAdapter mAdapter = null;
	private boolean isShowTitle = false;
	private String mTitleText = null;

	public ChoiceDialog(Context context) {
		super(context, R.style.Transparent);
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		setOwnerActivity((Activity) context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_choice_dialog);
		initView();
		setCanceledOnTouchOutside(true);
		// Anchors the window to the bottom of the screen at full width and content height.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void initView() {
		mTitle = (TextView) findViewById(R.id.tv_dialog_title);
		mBtn = (Button) findViewById(R.id.btn_choice_dialog_cancel);
		mGridView = (WrapHeightGridView) findViewById(R.id.whg_dialog_content);
		mGridView.setOnItemClickListener(listener);
		mBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void show() {
		// super.show() runs onCreate on first display, so the views exist only after this call;
		// touching mTitle before it would fail.
		super.show();
		if (!isShowTitle) {
			mTitle.setVisibility(View.GONE);
		} else {
			// When the title is enabled but no text was set, the title from the layout is kept.
			if (!TextUtils.isEmpty(mTitleText)) {
				mTitle.setText(mTitleText);
			}
		}
		if (mAdapter != null) {
			mGridView.setAdapter(mAdapter);
			// One column per adapter item, so a custom adapter always fills a single row.
			mGridView.setNumColumns(mAdapter.getCount());
		} else if (mData != null) {
			// More than four strings are split into two rows. For example, 5 items give 5/2 + 1 =
			// 3 columns (rows of 3 and 2), and 6 items give 3 columns. Four or fewer stay in one
			// row.
			if (mData.size() > 4) {
				mGridView.setNumColumns(mData.size() / 2
						+ (mData.size() % 2 == 0 ? 0 : 1));
			} else {
				mGridView.setNumColumns(mData.size());
			}
			mGridView.setAdapter(new MyAdapter());
		}
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(parent, view, position, id);
			}
			// The dialog closes after every item click, whether or not a listener is set.
			dismiss();
		}
	};

	public void showTitle(boolean b) {
		isShowTitle = b;
	}

	@Override
	public void setTitle(CharSequence s) {
		// Only stores the text. It is applied in show, and only when showTitle(true) was called.
		mTitleText = s.toString();
	}

	public void setData(ArrayList<String> data) {
		mData = data;
	}

	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
	}

	public void setOnItemClickList(AdapterView.OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The view is reused via its tag, which holds the item TextView, so findViewById runs
			// only when a row is first inflated.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0, so item-click listeners should use position rather than id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.layout_choice_dialog_item, null);
				tv = (TextView) convertView
						.findViewById(R.id.tv_choice_dialog_item);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			tv.setText(mData.get(position));
			return convertView;
		}

		public MyAdapter() {
		}

	}

}
