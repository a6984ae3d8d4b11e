/*
 * Lists a user's shipping addresses and lets each row be deleted, edited or set as the default.
 * mChoicePosition marks the single row whose choice icon is visible, and delete keeps it on the
 * same address as rows shift. The row controls share one click listener, which reads the position
 * from the view tag and picks an action by view id. delete and choice send GET requests through
 * the hosting BaseActivity, which must be the Context passed in. That activity's load dialog is
 * shown while a request runs, and the list is updated only when the response header parses.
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

public class ChoiceAddressAdapter extends BaseAdapter{

	private Context mCxt = null;
	private List<AddressInfo> mData = null;
	/**
	 * Index of the row showing the choice icon; it starts at the first row.
	 */
	private int mChoicePosition = 0;
	
	public ChoiceAddressAdapter(Context cxt , List<AddressInfo> data){
		this.mCxt = cxt;
		this.mData = data;
	}
	
	/**
	 * Redraws at once so that the icon moves to the new row.
	 */
	public void setChoicePosition(int position){
		this.mChoicePosition = position;
		this.notifyDataSetChanged();
	}
	
	public int getChoicePosition(){
		return mChoicePosition;
	}
	
	@Override
	public int getCount() {
		return this.mData == null ? 0 : this.mData.size();
	}

	@Override
	public AddressInfo getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Listeners are attached once per inflated row; the tags set on each bind tell them which
		// position the recycled row now holds.
		if(convertView == null){
			convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_choice_address, null);
			holder = new ViewHolder();
			holder.tv_name_phone = (TextView) convertView.findViewById(R.id.tv_address_item_name_an_phone);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address_item_address);
			holder.iv_choice = (ImageView) convertView.findViewById(R.id.iv_choice_address);
			holder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_address_edit);
			holder.ll_delete = (LinearLayout) convertView.findViewById(R.id.ll_address_delete);
			holder.ll_delete.setOnClickListener(this.listener);
			holder.ll_edit.setOnClickListener(listener);
			holder.iv_choice.setOnClickListener(listener);
			convertView.setTag(holder);
		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}
		AddressInfo info = this.getItem(position);
		String isdefault = "";
		// equals is called on isdefault itself, so a null value throws here. The default tag
		// resource gets a trailing space, while province, city, area and address are joined with
		// no separator.
		if(info.isdefault.equals("1")){
			isdefault = this.mCxt.getResources().getString(R.string.default_address_tag)+" ";
		}
		holder.tv_address.setText(isdefault+info.province + info.city+info.area+info.address);
		// For example, consignee "A" and mobile "123" show as "A  (123)", with two spaces before
		// the bracket.
		holder.tv_name_phone.setText(info.consignee+"  ("+info.mobile+")");
		if(mChoicePosition == position){
			holder.iv_choice.setVisibility(View.VISIBLE);
		}
		else{
			holder.iv_choice.setVisibility(View.GONE);
		}
		// Tags must be refreshed on every bind, because the listeners were attached when the row
		// was first inflated.
		holder.iv_choice.setTag(position);
		holder.ll_delete.setTag(position);
		holder.ll_edit.setTag(position);
		return convertView;
	}
	class ViewHolder{
		public TextView tv_name_phone , tv_address;
		public ImageView iv_choice;
		public LinearLayout ll_delete , ll_edit;
	}
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// All three controls carry an Integer position tag set in getView, so the cast holds
			// for each case below.
			int position =  (Integer) v.getTag();
			switch(v.getId()){
			case R.id.ll_address_delete:
				delete(position);
				break;
			case R.id.ll_address_edit:
				edit(position);
				break;
			case R.id.iv_choice_address:
				choice(position);
				break;
			}
		}
	};
	
	private void delete(final int position){
		AddressInfo info = mData.get(position);
		// The cast requires mCxt to be a BaseActivity; any other Context throws ClassCastException
		// here.
		final BaseActivity activity = (BaseActivity) mCxt;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", info.id);
		activity.addGetRequest("http://shop.api.example/index.php?m=User&a=delAddress", params, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if(activity.mLoadDialog != null){
					activity.mLoadDialog.show();
				}
			}
			
			@Override
			public void onComplete(String json) {
				if(activity.mLoadDialog != null){
					activity.mLoadDialog.dismiss();
				}
				try {
					// If parserHeadOnly throws NetReqException, the removal below is skipped and
					// the list is left unchanged.
					JSONParser.parserHeadOnly(json);
					// position must still point at the same address when the response arrives,
					// since it was captured when the click happened.
					mData.remove(position);
					// If the chosen row was deleted, the choice falls back to the first row; a row
					// deleted above it moves the choice up with its row.
					if(position == mChoicePosition){
						setChoicePosition(0);
					}else if(position < mChoicePosition){
						mChoicePosition--;
					}
					// Redraws for the decrement and unaffected cases, which do not redraw by
					// themselves; for example, deleting row 1 while row 3 is chosen leaves the
					// same address chosen, now at row 2.
					notifyDataSetChanged();
				} catch (NetReqException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(VolleyError error) {
				if(activity.mLoadDialog != null){
					activity.mLoadDialog.dismiss();
				}
			}
		});
	}
	
	
	/**
	 * The whole AddressInfo is passed as an extra, which putExtra accepts only because AddressInfo
	 * is Serializable or Parcelable.
	 */
	private void edit(int position){
		AddressInfo info = mData.get(position);
		Intent intent = new Intent(mCxt , EditAddressActivity.class);
		intent.putExtra("editaddress:data", info);
		mCxt.startActivity(intent);
	}
	/**
	 * Public, so callers can also mark a row as default without a click. On success the address at
	 * position gets isdefault "1" and every other one gets "0", and the redraw moves the default
	 * tag; mChoicePosition is not changed here.
	 */
	public void choice(final int position){
		AddressInfo info = mData.get(position);
		final BaseActivity activity = (BaseActivity) mCxt;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", info.id);
		activity.addGetRequest("http://shop.api.example/index.php?m=User&a=setDefaultAddress", params, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if(activity.mLoadDialog != null){
					activity.mLoadDialog.show();
				}
			}
			
			@Override
			public void onComplete(String json) {
				if(activity.mLoadDialog != null){
					activity.mLoadDialog.dismiss();
				}
				try {
					// A NetReqException from the header check skips the loop, so the default flags
					// stay as they were.
					JSONParser.parserHeadOnly(json);
					for(int i = 0 ; i < mData.size() ; i++){
						AddressInfo ai = mData.get(i);
						if(i == position){
							ai.isdefault = "1";
						}
						else{
							ai.isdefault = "0";
						}
					}
					notifyDataSetChanged();
				} catch (NetReqException e) {
					e.printStackTrace();
				}
			}
			
			// On a network error only the dialog is dismissed, and no default flag changes.
			@Override
			public void onError(VolleyError error) {
				if(activity.mLoadDialog != null){
					activity.mLoadDialog.dismiss();
				}
			}
		});
	}
}
