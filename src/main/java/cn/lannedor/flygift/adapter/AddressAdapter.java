/*
 * Lists the user's shipping addresses, each row showing consignee with mobile, the joined full
 * address and a default marker, plus delete and edit controls. One shared click listener reads the
 * row position from each control's tag and dispatches on view id to delete, edit or choice. Delete
 * and choice send GET requests through the hosting BaseActivity, show its loading dialog while
 * pending, and change the local list only after JSONParser.parserHeadOnly accepts the response;
 * edit opens EditAddressActivity with the address. The context must be a BaseActivity, since both
 * network paths cast it.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AddressInfo;
import cn.lannedor.flygift.user.EditAddressActivity;
import cn.obnenor.fans.mall.R;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;

import java.util.HashMap;
import java.util.List;

public class AddressAdapter extends BaseAdapter {

	/**
	 * Plain context reference; it is cast to BaseActivity for requests and used to start the edit
	 * screen.
	 */
	private Context mCxt = null;
	/**
	 * The caller's list itself; delete removes from it and choice rewrites its isdefault flags.
	 */
	private List<AddressInfo> mData = null;

	public AddressAdapter(Context context, List<AddressInfo> list) {
		mCxt = context;
		mData = list;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public AddressInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Listeners are attached once when a row is inflated; the position they act on comes from
		// the tags refreshed on every bind.
		if (convertView == null) {
			convertView = LayoutInflater.from(mCxt).inflate(
					R.layout.layout_address_item, null);
			holder = new ViewHolder();
			holder.tv_name_phone = (TextView) convertView
					.findViewById(R.id.tv_address_item_name_an_phone);
			holder.tv_address = (TextView) convertView
					.findViewById(R.id.tv_address_item_address);
			holder.iv_choice = (ImageView) convertView
					.findViewById(R.id.iv_address_item_choice);
			holder.ll_delete = (LinearLayout) convertView
					.findViewById(R.id.ll_address_delete);
			holder.ll_edit = (LinearLayout) convertView
					.findViewById(R.id.ll_address_edit);
			holder.ll_delete.setOnClickListener(listener);
			holder.ll_edit.setOnClickListener(listener);
			holder.iv_choice.setOnClickListener(listener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AddressInfo info = getItem(position);
		// Province, city, area and street are concatenated with no separator.
		holder.tv_address.setText(info.province + info.city + info.area
				+ info.address);
		holder.tv_name_phone.setText(info.consignee + "  (" + info.mobile + ")");
		// isdefault "1" marks the default address; its choice icon is disabled so it cannot be
		// chosen again, while other rows stay clickable.
		if ("1".equals(info.isdefault)) {
			holder.iv_choice.setImageResource(R.drawable.ic_address_choice);
			holder.iv_choice.setEnabled(false);
		} else {
			holder.iv_choice.setImageResource(R.drawable.ic_address_unchoice);
			holder.iv_choice.setEnabled(true);
		}
		// Tags are rewritten on each bind so a recycled row's controls point at its current
		// position.
		holder.iv_choice.setTag(position);
		holder.ll_delete.setTag(position);
		holder.ll_edit.setTag(position);
		return convertView;
	}

	class ViewHolder {
		public TextView tv_name_phone;
		public TextView tv_address;
		public ImageView iv_choice;
		public LinearLayout ll_delete;
		public LinearLayout ll_edit;
	}

	/**
	 * Shared by all rows; each control's tag holds the position as an Integer set in getView.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = ((Integer) v.getTag()).intValue();
			switch (v.getId()) {
			case R.id.ll_address_delete:
				delete(position);
				break;
			case R.id.ll_address_edit:
				edit(position);
				break;
			case R.id.iv_address_item_choice:
				choice(position);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Removes the address on the server by id, then from the local list at the same index.
	 */
	private void delete(final int position) {
		final AddressInfo info = mData.get(position);
		final BaseActivity activity = (BaseActivity) mCxt;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", info.id);
		activity.addGetRequest("http://shop.api.example/index.php?m=User&a=delAddress", params,
				new OnRequestCallBack() {

					@Override
					public void onStart() {
						if (null != activity.mLoadDialog) {
							activity.mLoadDialog.show();
						}
					}

					@Override
					public void onComplete(String result) {
						if (null != activity.mLoadDialog) {
							activity.mLoadDialog.dismiss();
						}
						try {
							// If parserHeadOnly throws NetReqException, the removal and refresh
							// are skipped and the error is only printed.
							JSONParser.parserHeadOnly(result);
							mData.remove(position);
							notifyDataSetChanged();
						} catch (NetReqException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(VolleyError error) {
						if (null != activity.mLoadDialog) {
							activity.mLoadDialog.dismiss();
						}
					}
				});
	}

	/**
	 * Passes the AddressInfo object itself under "editaddress:data" for the edit screen.
	 */
	private void edit(int position) {
		AddressInfo info = mData.get(position);
		Intent intent = new Intent(mCxt, EditAddressActivity.class);
		intent.putExtra("editaddress:data", info);
		mCxt.startActivity(intent);
	}
	
	/**
	 * Public, so callers can also set a default directly; on success the chosen index becomes the
	 * only entry with isdefault "1".
	 */
	public void choice(final int position){
		AddressInfo info = mData.get(position);
		final BaseActivity activity = (BaseActivity) mCxt;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", info.id);
		activity.addGetRequest("http://shop.api.example/index.php?m=User&a=setDefaultAddress", params,
				new OnRequestCallBack() {

					@Override
					public void onStart() {
						if (null != activity.mLoadDialog) {
							activity.mLoadDialog.show();
						}
					}

					@Override
					public void onComplete(String result) {
						if (null != activity.mLoadDialog) {
							activity.mLoadDialog.dismiss();
						}
						try {
							JSONParser.parserHeadOnly(result);
							// Example with three addresses and position 1: the flags become "0",
							// "1", "0", so exactly one default remains locally.
							for(int i=0;i<mData.size();i++){
								AddressInfo ai = mData.get(i);
								if(i == position){
									ai.isdefault = "1";
								}else{
									ai.isdefault = "0";
								}
							}
							notifyDataSetChanged();
						} catch (NetReqException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(VolleyError error) {
						if (null != activity.mLoadDialog) {
							activity.mLoadDialog.dismiss();
						}
					}
				});
	}
}
