/*
 * Renders a list of orders. Each row shows the order time, the order number, the total price and
 * an inner list of its products fed by OrderListAdapter. The numeric order status decides which of
 * the two action buttons are visible and what they say. Both buttons share one click listener,
 * which reads the row position from the button's tag and sends it to btnOneClick or btnTwoClick;
 * those methods map the same status to an OrderItemActionListener callback. Tapping a product
 * opens ProductDetailActivity with the product's uuid. showPrice formats every amount, drawing the
 * integer part larger.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.OrderDetail;
import cn.lannedor.flygift.bean.OrderProduct;
import cn.lannedor.flygift.tools.DrawableUtil;
import cn.lannedor.flygift.tools.WidgetUtil;
import cn.lannedor.flygift.user.ProductDetailActivity;
import cn.lannedor.flygift.widget.ScrollbleListView;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.URLImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class NewOrderAdapter extends BaseAdapter {

	/**
	 * May be null; each dispatch checks it before calling.
	 */
	private OrderItemActionListener mListener = null;
	private ArrayList<OrderDetail> mData = null;
	private Context mCxt = null;
	/**
	 * One tinted dot per entry of order_tags_colors, in array order; it stays null if the context
	 * was null at construction.
	 */
	private Drawable[] mDotDrawable = null;

	public NewOrderAdapter(Context cxt, ArrayList<OrderDetail> data, OrderItemActionListener listener) {
		super();
		this.mData = data;
		this.mCxt = cxt;
		this.mListener = listener;
		getColorDrawable();
	}

	/**
	 * Decodes ic_round once and recolors a copy for each color string. Color.parseColor throws
	 * IllegalArgumentException on a malformed entry, which would abort construction.
	 */
	private void getColorDrawable() {
		if (this.mCxt != null) {
			String[] arr = this.mCxt.getResources().getStringArray(R.array.order_tags_colors);
			this.mDotDrawable = new Drawable[arr.length];
			Bitmap src = BitmapFactory.decodeResource(this.mCxt.getResources(), R.drawable.ic_round);
			for (int i = 0; i < arr.length; i++) {
				mDotDrawable[i] = new BitmapDrawable(DrawableUtil.translatBitmap(src, Color.parseColor(arr[i])));
			}
		}
	}

	@Override
	public int getCount() {
		return this.mData == null ? 0 : this.mData.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup container) {
		ViewHolder holder;

		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(mCxt).inflate(R.layout.layout_order_receipt_item, null);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_order_item_time);
			holder.tv_orderNum = (TextView) view.findViewById(R.id.tv_order_item_num);
			holder.lv_order_list = (ScrollbleListView) view.findViewById(R.id.lv_order_list);
			holder.ll_action = (LinearLayout) view.findViewById(R.id.ll_order_item_action);
			holder.tv_total_price = (TextView) view.findViewById(R.id.tv_total_price);
			holder.btn_cancel = (Button) view.findViewById(R.id.btn_order_item_refund);
			holder.btn_send = (Button) view.findViewById(R.id.btn_order_item_againt);
			holder.tv_refund_status = (TextView) view.findViewById(R.id.tv_order_item_refund_status);

			// The listener is attached at inflate time; the row position it needs is supplied
			// later through the button tags.
			holder.btn_send.setOnClickListener(listener);
			holder.btn_cancel.setOnClickListener(listener);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The tags are reset on every bind because a recycled row's buttons still carry the
		// previous position; onClick reads them back as an Integer.
		holder.btn_cancel.setTag(i);
		holder.btn_send.setTag(i);

		final OrderDetail detail = this.mData.get(i);

		// A new inner adapter is made on each bind, so the product list always matches this
		// order's items.
		holder.mAdapter = new OrderListAdapter(this.mData.get(i).item);
		holder.lv_order_list.setAdapter(holder.mAdapter);
		holder.lv_order_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The order and product are looked up from mData at click time using the bound
				// position i, and the product uuid is passed under the key "productdetail:id".
				OrderProduct pro = mData.get(i).item.get(position);
				Intent intent = new Intent(mCxt, ProductDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("productdetail:id",pro.uuid);
				intent.putExtras(bundle);
				mCxt.startActivity(intent);
			}
		});

		// Integer.valueOf throws NumberFormatException if status is not an integer string. For a
		// value outside 1–9 no case matches, and the button visibility and labels are left as they
		// were.
		int status = Integer.valueOf(detail.status);

		// 复用的条目可能仍显示着退款状态
		holder.tv_refund_status.setVisibility(View.GONE);

		// btn_send is the first button and btn_cancel the second; the labels set here line up with
		// the callbacks chosen in btnOneClick and btnTwoClick for the same status.
		switch (status) {
			case 1: // 未付款
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
				holder.btn_send.setText(R.string.pay_now);
				holder.btn_cancel.setText(R.string.cancel_order);
				break;
			case 2:// 已付款未发货
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.VISIBLE);
				holder.btn_cancel.setText(R.string.request_refund);
				holder.btn_send.setText(R.string.send_againt);
				break;
			case 3:// 已发货
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
				holder.btn_cancel.setText(R.string.request_refund);
				holder.btn_send.setText(R.string.send_againt);
				break;
			// Statuses 4 and 5 show only the second button, labelled as a refund request.
			case 4:
			case 5:
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.GONE);
				holder.btn_cancel.setText(R.string.request_refund);
				break;
			// Statuses 6 and 7 show only the second button, labelled to view logistics.
			case 6:
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.GONE);
				holder.btn_cancel.setText(R.string.see_logistics);
				break;
			case 7:
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_cancel.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.GONE);
				holder.btn_cancel.setText(R.string.see_logistics);
				break;
			// Statuses 8 and 9 hide both buttons and show a refund status text in their place.
			case 8:// 退款中
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.GONE);
				holder.btn_cancel.setVisibility(View.GONE);
				holder.tv_refund_status.setVisibility(View.VISIBLE);
				holder.tv_refund_status.setText(R.string.refund_ing);
				break;
			case 9:// 退款结束
				holder.ll_action.setVisibility(View.VISIBLE);
				holder.btn_send.setVisibility(View.GONE);
				holder.btn_cancel.setVisibility(View.GONE);
				holder.tv_refund_status.setVisibility(View.VISIBLE);
				holder.tv_refund_status.setText(R.string.refund_finish);
				break;
		}

		holder.btn_cancel.setOnClickListener(this.listener);
		holder.btn_send.setOnClickListener(this.listener);

		// Uses the remark when it is non-empty, otherwise the nickname, and falls back to the
		// no_nickname string when both are empty.
		String nickname = TextUtils.isEmpty(detail.user.remark) ? detail.user.nickname : detail.user.remark;
		
		if(TextUtils.isEmpty(nickname)){
			nickname = this.mCxt.getString(R.string.no_nickname);
		}

		/** 显示订单时间 **/
		holder.tv_time.setText(TimeUtils.getDateTextByFormat("yyyy-MM-dd HH:mm:ss", Long.parseLong(detail.add_time) * 1000L));

		/** 显示订单编号 **/
		holder.tv_orderNum.setText(this.mCxt.getResources().getString(R.string.order_num) + detail.uuid);
		
		// add_time above is in seconds and is multiplied by 1000 for milliseconds; for example,
		// "120" becomes 120000 ms.
		showPrice(detail.money,holder.tv_total_price);

		return view;
	}

	/**
	 * Builds new options on each call; empty or failed image URIs show ic_stub.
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

	class ViewHolder {
		public Button btn_cancel, btn_send;
		public TextView tv_time, tv_orderNum, tv_refund_status, tv_total_price;
		public ScrollbleListView lv_order_list;
		public OrderListAdapter mAdapter;
		public LinearLayout ll_action;
	}

	/**
	 * An inner class so that it can use the outer mCxt, showPrice and getDisplayImageOptions.
	 */
	public class OrderListAdapter extends BaseAdapter {
		private List<OrderProduct> mData = null;

		public OrderListAdapter(List<OrderProduct> pro) {
			this.mData = pro;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the product; callers that need the product read it
			// from the outer list, as onItemClick does.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ProductHolder holder = null;
			if (view == null) {
				holder = new ProductHolder();
				view = LayoutInflater.from(mCxt).inflate(R.layout.layout_order_receipt_list_item, null);
				holder.iv_product_img = (URLImageView) view.findViewById(R.id.iv_product_img);
				holder.tv_product_intro = (TextView) view.findViewById(R.id.tv_product_intro);
				holder.tv_product_price = (TextView) view.findViewById(R.id.tv_product_price);
				holder.tv_product_num = (TextView) view.findViewById(R.id.tv_product_num);
				holder.tv_product_attr = (TextView) view.findViewById(R.id.tv_product_attr);
				view.setTag(holder);
			} else {
				holder = (ProductHolder) view.getTag();
			}

			// A null product keeps whatever the recycled view last showed.
			OrderProduct pro = this.mData.get(position);
			if (pro != null) {
				/** 显示订单商品 **/
				ImageLoader.getInstance().displayImage(pro.thumb, holder.iv_product_img, getDisplayImageOptions());
				holder.tv_product_intro.setText(pro.title);
				showPrice(pro.price, holder.tv_product_price);
				// Shows the quantity with a multiplication sign; for example, num 3 becomes "×3".
				holder.tv_product_num.setText("×" + pro.num);
				holder.tv_product_attr.setText(pro.attr);
			}
			return view;
		}

		class ProductHolder {
			public URLImageView iv_product_img;
			public TextView tv_product_intro, tv_product_price;
			public TextView tv_product_num, tv_product_attr;
		}
	}

	/**
	 * 订单按钮点击事件
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag set during getView holds the row position; the view id then chooses which
			// handler runs.
			int pos = (Integer) v.getTag();
			switch (v.getId()) {
				case R.id.btn_order_item_againt:
					btnOneClick(pos);
					break;
				case R.id.btn_order_item_refund:
					btnTwoClick(pos);
					break;
			}
		}
	};

	/**
	 * Handles btn_send. Status 1 calls pay, 2 and 3 call send, 4 calls refund, and 6 and 7 call
	 * logistics; any other status does nothing.
	 */
	private void btnOneClick(int position) {
		OrderDetail detail = this.mData.get(position);

		int status = Integer.valueOf(detail.status);
		switch (status) {
			case 1: // 未付款
				if (this.mListener != null) {
					this.mListener.onActionPay(position);
				}
				break;
			case 2:// 已付款未发货
			case 3:// 已发货
				if (this.mListener != null) {
					this.mListener.onActionSend(position);
				}
				break;
			case 4:
				if (this.mListener != null) {
					this.mListener.onActionRefund(position);
				}
				break;
			case 6:
				if (this.mListener != null) {
					this.mListener.onSeeLogis(position);
				}
				break;
			case 7:
				if (this.mListener != null) {
					this.mListener.onSeeLogis(position);
				}
				break;
		}
	}

	/**
	 * Handles btn_cancel. Status 1 calls cancel, 2 through 5 call refund, and 6 and 7 call
	 * logistics; 8, 9 and unknown statuses do nothing.
	 */
	private void btnTwoClick(int position) {
		OrderDetail detail = this.mData.get(position);

		int status = Integer.valueOf(detail.status);
		switch (status) {
			case 1: // 未付款
				if (this.mListener != null) {
					this.mListener.onActionCancel(position);
				}
				break;
			case 2:// 已付款未发货
			case 3:// 已发货
				if (this.mListener != null) {
					this.mListener.onActionRefund(position);
				}
				break;
			case 4:
			case 5:
				if (this.mListener != null) {
					this.mListener.onActionRefund(position);
				}
				break;
			case 6:
			case 7:
				if (this.mListener != null) {
					this.mListener.onSeeLogis(position);
				}
				break;

		}
	}

	/**
	 * 订单状态反馈
	 *
	 */
	public interface OrderItemActionListener {
		void onActionPay(int position);

		void onActionRefund(int position);

		void onActionSend(int position);

		void onBuyAgain(int position);
		
		void onActionCancel(int position);
		
		void onSeeLogis(int position);
	}
	
	/**
	 * 金额显示
	 */
	private void showPrice(String price,TextView tv){
		// The view always starts with "¥", so a null price shows only the currency sign.
		tv.setText("¥");
		if(price != null){
			// Only the integer part gets the 16dp size span, and only the first fractional part is
			// appended. For example, "12.5" shows ¥, then "12" at 16dp, then ".5".
			if(price.contains(".")){
				String[] priceArr = price.split("\\.");
				SpannableString span = new SpannableString(priceArr[0]);
				AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(WidgetUtil.dp2px(this.mCxt,16));
				span.setSpan(span1, 0,priceArr[0].length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.append(span);
				tv.append("."+priceArr[1]);
			}else{
				SpannableString span = new SpannableString(price);
				AbsoluteSizeSpan span1 = new AbsoluteSizeSpan(WidgetUtil.dp2px(this.mCxt,16));
				span.setSpan(span1, 0,price.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.append(span);
				tv.append(".00");
			}
		}
	}
}
