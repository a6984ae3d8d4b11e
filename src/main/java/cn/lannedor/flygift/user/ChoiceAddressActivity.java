/*
 * Lets the user pick one saved address and hands it back to the caller as an activity result under
 * the key "data". The address list is fetched in onResume, so it reloads each time the screen
 * returns to the front, including after the add button opens EditAddressActivity. Once parsed,
 * setAdapter builds the list and preselects the entry whose id matches the address passed in under
 * EXTRA_DATA. Tapping a row, or the toolbar navigation button, sets the result and finishes; the
 * empty view's retry runs the fetch again.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.ChoiceAddressAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AddressInfo;
import cn.lannedor.flygift.widget.EmptyView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ChoiceAddressActivity extends BaseActivity {
	private ListView mLV = null;
	private ChoiceAddressAdapter mAdapter = null;
	private List<AddressInfo> mData = null;
	private EmptyView mEmptyView = null;
	public static final String EXTRA_DATA = "Choice:extra_data";
	/**
	 * Address the caller marked as current. It is read from the launch extras and used only to
	 * choose the preselected row.
	 */
	private AddressInfo mInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_manager);
		// The views must exist before onResume starts the first request, because its callbacks use
		// mEmptyView and mLV.
		iniView();
		getIntentData();
	}

	private void getIntentData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Left null when no extras were supplied. In that case setAdapter preselects row 0.
			mInfo = bundle.getParcelable(EXTRA_DATA);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate means an address added in EditAddressActivity
		// shows up when the user comes back.
		getData();
	}

	private void iniView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.layout_toolbar_right_btn, null);
		TextView tv_title = (TextView) view
				.findViewById(R.id.tv_actionbar_title);
		TextView tv_right = (TextView) view
				.findViewById(R.id.tv_actionbar_right);
		tv_title.setText(R.string.choice_address);
		tv_right.setText(R.string.add);
		tv_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toActivity(EditAddressActivity.class, null);
			}
		});
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(view);
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mAdapter is null until a non-empty list has loaded. Until then this button does
				// nothing and the screen stays open.
				if (mAdapter != null) {
					Bundle bundle = new Bundle();
					int position = mAdapter.getChoicePosition();
					// Guards against a choice position past the end of the current list. The
					// result is then sent with an empty bundle.
					if (position < mData.size()) {
						bundle.putParcelable("data",
								mAdapter.getItem(position));
					}
					setResult(RESULT_OK, new Intent().putExtras(bundle));
					finish();
				}
			}
		});
		mLV = (ListView) findViewById(R.id.lv_address_list);
		mEmptyView = new EmptyView(getActivity(), mLV, getText(R.string.no_location),
				R.drawable.ic_empty_location,
				new EmptyView.onRetryListener() {

					@Override
					public void onRetry() {
						getData();
					}
				});
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Records the tap in the adapter before the selected address is returned to the
				// caller.
				mAdapter.setChoicePosition(position);
				Bundle bundle = new Bundle();
				bundle.putParcelable("data",
						mAdapter.getItem(position));
				setResult(RESULT_OK, new Intent().putExtras(bundle));
				finish();
			}
		});
	}

	/**
	 * Finds the row whose id equals mInfo.id. For example, with ids [a, b, c] and mInfo.id b, row
	 * 1 is preselected. With no match, or no mInfo, pos stays 0, so the first address is chosen.
	 */
	private void setAdapter() {
		int pos = 0;
		if (mInfo != null && mData != null) {
			for (int i = 0; i < mData.size(); i++) {
				if (mData.get(i).id.equals(mInfo.id)) {
					pos = i;
					break;
				}
			}
		}

		mAdapter = new ChoiceAddressAdapter(getActivity(), mData);
		mAdapter.setChoicePosition(pos);
		mLV.setAdapter(mAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Finishes without setting a result here.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void getData() {
		String url = "https://api.shop.example/index.php?m=User&a=address";
		addGetRequest(url, null, new OnRequestCallBack() {

			@Override
			public void onStart() {
				// The load dialog is shown and the empty view hidden before each request,
				// including retries.
				if (mLoadDialog != null) {
					mLoadDialog.show();
				}
				mEmptyView.dimiss();
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onComplete(String json) {
				Type type = new TypeToken<List<AddressInfo>>() {

				}.getType();
				JSONParser<AddressInfo> parser = new JSONParser<AddressInfo>(type, json);
				try {
					mData = parser.doParseToList();
					// A successful parse with no items is treated like an empty response.
					if (mData != null && mData.size() > 0) {
						setAdapter();
					} else {
						mEmptyView.showEmpty();
					}
				} catch (NetReqException e) {
					e.printStackTrace();
					// An empty-data exception shows the empty view. Any other failure keeps the
					// current view and shows the exception message as a toast.
					if (e.isEmpty()) {
						mEmptyView.showEmpty();
					} else {
						ShowMessage.toastMsg(getActivity(), e.getMessage());
					}
				}
				// Runs after the try/catch, so the dialog closes on both success and parse
				// failure.
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

			@Override
			public void onError(VolleyError error) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
				// A network failure shows the error state, whose retry calls getData again.
				mEmptyView.showError();
			}
		});
	}
}
