/*
 * Lists OrderDetail orders with the buyer's avatar, name, order number, time and a status area,
 * and handles two row buttons. One button opens a web page with logistics tracking; the other
 * confirms receipt on the server. Both buttons share one listener that tells them apart by view id
 * and reads the row position from the tag set in getView. toSign casts the adapter's context to
 * BaseActivity to send the request and drive its loading dialog, so signing needs that kind of
 * context. On success it marks the order status "7" and redraws the list.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.OrderDetail;
import cn.lannedor.flygift.user.WebViewActivity;
import cn.obnenor.fans.mall.R;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

public class MyOrderAdapter extends BaseAdapter {

	private ArrayList<OrderDetail> mData = null;
	private Context mCxt = null;
	/**
	 * The position comes from the tag written in getView. The logistics button resolves the order
	 * through getItem, while the sign button passes only the position to toSign.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int postion = (Integer) v.getTag();
			switch (v.getId()) {
			case R.id.btn_myorder_item_logistics:
				getLogisticsInfo((OrderDetail) getItem(postion));
				break;
			case R.id.btn_myorder_item_sign:
				toSign(postion);
				break;
			default:
				break;
			}
		}
	};

	public MyOrderAdapter(Context cxt, ArrayList<OrderDetail> datas) {
		mCxt = cxt;
		mData = datas;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int i) {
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
			convertView = LayoutInflater.from(mCxt).inflate(
					R.layout.layout_myorder_item, null);
			holder.v_top = convertView.findViewById(R.id.view_myorder_item_top);
			holder.civ_image = (CircleImageView) convertView
					.findViewById(R.id.civ_myorder_item_avatar);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_myorder_item_nickname);
			holder.tv_orderNum = (TextView) convertView
					.findViewById(R.id.tv_myorder_item_num);
			holder.tv_status = (TextView) convertView
					.findViewById(R.id.tv_myorder_item_status);
			holder.btn_logistics = (Button) convertView
					.findViewById(R.id.btn_myorder_item_logistics);
			holder.btn_sign = (Button) convertView
					.findViewById(R.id.btn_myorder_item_sign);
			holder.tv_time = (TextView) convertView
					.findViewById(R.id.tv_myorder_item_time);

			holder.btn_logistics.setOnClickListener(listener);
			holder.btn_sign.setOnClickListener(listener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OrderDetail info = (OrderDetail) getItem(i);
		if (info != null) {

			// status is parsed as an int, and Integer.valueOf throws on non-numeric text. Statuses
			// 4 and 5 show the wait_delivery text, 6 shows both buttons, and 7 shows has_sign. Any
			// other value leaves visibility as the previous bind of this recycled row set it.
			switch (Integer.valueOf(info.status)) {
			case 4:
			case 5:
				// 待发货
				holder.tv_status.setVisibility(View.VISIBLE);
				holder.btn_logistics.setVisibility(View.GONE);
				holder.btn_sign.setVisibility(View.GONE);
				holder.tv_status.setText(R.string.wait_delivery);
				break;
			case 6:
				// 待签收
				holder.tv_status.setVisibility(View.GONE);
				holder.btn_logistics.setVisibility(View.VISIBLE);
				holder.btn_sign.setVisibility(View.VISIBLE);
				break;
			case 7:
				// 已签收
				holder.tv_status.setVisibility(View.VISIBLE);
				holder.btn_logistics.setVisibility(View.GONE);
				holder.btn_sign.setVisibility(View.GONE);
				holder.tv_status.setText(R.string.has_sign);
				break;
			default:
				break;
			}
			// A non-empty remark takes priority over the nickname, and if both are empty the
			// no_nickname string is used. For example, remark "" and nickname "Ann" give "Ann".
			String nickname = "";
			if (TextUtils.isEmpty(info.user.remark)) {
				nickname = info.user.nickname;
			} else {
				nickname = info.user.remark;
			}
			nickname = TextUtils.isEmpty(nickname) ? mCxt
					.getString(R.string.no_nickname) : nickname;
			holder.tv_name.setText(nickname);
			holder.tv_time.setText(TimeUtils.getDateTextByFormat(
					"yyyy-MM-dd HH:mm:ss",
					Long.parseLong(info.add_time) * 1000));
			// The order_num string is followed directly by the uuid, with no separator added.
			holder.tv_orderNum.setText(mCxt.getResources().getString(
					R.string.order_num)
					+ info.uuid);

			holder.btn_logistics.setTag(i);
			// This runs after the switch and sets the sign button's visibility again: VISIBLE only
			// for status "6", otherwise INVISIBLE. That replaces the GONE set for statuses 4, 5
			// and 7, so the button keeps its space.
			if (info.status.equals("6")) {
				holder.btn_sign.setVisibility(View.VISIBLE);
			} else {
				holder.btn_sign.setVisibility(View.INVISIBLE);
			}
			holder.btn_sign.setTag(i);
			ImageLoader.getInstance().displayImage(info.user.avatar,
					holder.civ_image, getDisplayImageOptions());
			// The top strip is yellow when is_sendme is "1" and red for any other value; a null
			// is_sendme would throw here.
			if (info.is_sendme.equals("1")) {
				holder.v_top.setBackgroundResource(R.color.yellow_ffcc42);
			} else {
				holder.v_top.setBackgroundResource(R.color.red_ff4258);
			}
		}
		return convertView;
	}

	class ViewHolder {
		public CircleImageView civ_image;
		public TextView tv_name, tv_orderNum, tv_status, tv_time;
		public Button btn_logistics, btn_sign;
		public View v_top;
	}

	/**
	 * Builds the tracking URL from company_code and delivery_code with showhtml=1, then opens
	 * WebViewActivity with the title and the URL under the "webViewActivity:" bundle keys.
	 */
	private void getLogisticsInfo(OrderDetail info) {
		StringBuilder sb = new StringBuilder("");
		sb.append("http://shop.api.giftmall.example/api/kuaidi/get.php?code=")
				.append(info.company_code).append("&number=")
				.append(info.delivery_code).append("&showhtml=1");
		Bundle bundle = new Bundle();
		bundle.putString("webViewActivity:title",
				mCxt.getString(R.string.see_logistics));
		bundle.putString("webViewActivity:url", sb.toString());
		Intent intent = new Intent(mCxt, WebViewActivity.class);
		intent.putExtras(bundle);
		mCxt.startActivity(intent);
	}

	/**
	 * The position indexes mData now, and the callbacks reuse both info and the position when the
	 * response arrives. The list must therefore not be reordered or shortened while the request is
	 * in flight.
	 */
	public void toSign(final int position) {
		final OrderDetail info = mData.get(position);
		// The context must be a BaseActivity, or the cast throws ClassCastException; the null
		// check covers only a null context.
		final BaseActivity activity = (BaseActivity) mCxt;
		if (activity != null) {
			StringBuilder sb = new StringBuilder("");
			sb.append("http://shop.api.giftmall.example/index.php?m=Gift&a=confirmOrder");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uuid", info.uuid);
			// The request carries only the order's uuid. onStart shows the activity's loading
			// dialog, and both onError and onComplete dismiss it.
			activity.addGetRequest(sb.toString(), params,
					new OnRequestCallBack() {

						@Override
						public void onError(VolleyError error) {
							if (activity.mLoadDialog != null) {
								activity.mLoadDialog.dismiss();
							}
						}

						@Override
						public void onComplete(String json) {
							if (activity.mLoadDialog != null) {
								activity.mLoadDialog.dismiss();
							}
							try {
								// The parse acts as the success check. If it throws
								// NetReqException, the status is left unchanged and the
								// exception's message is shown as a toast.
								JSONParser.parserHeadOnly(json);
								// The same object is taken out and put back at its index with
								// status "7". notifyDataSetChanged then rebinds, so the row shows
								// has_sign and the buttons are hidden.
								info.status = "7";
								mData.remove(position);
								mData.add(position, info);
								notifyDataSetChanged();
							} catch (NetReqException e) {
								e.printStackTrace();
								ShowMessage.toastMsg(mCxt, e.getMessage());
							}
						}

						@Override
						public void onStart() {
							if (activity.mLoadDialog != null) {
								activity.mLoadDialog.show();
							}

						}
					});
		}
	}

	/**
	 * Unlike the other adapters' options, this keeps the default bitmap config and shows ic_stub
	 * only for an empty URI or a failure, not while loading.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.showImageForEmptyUri(R.drawable.ic_stub);
		builder.showImageOnFail(R.drawable.ic_stub);
		return builder.build();
	}
}
