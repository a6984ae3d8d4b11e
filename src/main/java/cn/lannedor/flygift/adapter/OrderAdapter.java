/*
 * Fills one list row per order record: the numeric status picks which action buttons appear and
 * what they say, and the order type picks between a first-product block and a grid of tag labels.
 * A palette of tinted dot drawables is built once in the constructor and shared with the inner tag
 * adapter, which draws dot i beside tag i. Both action buttons share one click listener. Each bind
 * stores the row position in the button's tag, and a tap reads that position, re-reads the order's
 * status and routes to one of the OrderItemActionListener callbacks.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.OrderDetail;
import cn.lannedor.flygift.bean.OrderProduct;
import cn.lannedor.flygift.tools.DrawableUtil;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.CircleImageView;
import com.lannedor.widget.URLImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class OrderAdapter extends BaseAdapter{
	
	/**
	 * Every callback receives the adapter position of the tapped row, so the receiver can look the
	 * order up in the same list the adapter holds.
	 */
	public interface OrderItemActionListener{
		//前往支付
		public void onActionPay(int pos);
		//取消订单
		public void onActionCancel(int pos);
		//申请退款
		public void onActionRefund(int pos);
		//再次寄送
		public void onActionSend(int pos);
		//查看物流
		public void onSeeLogis(int pos);
		//再次购买
		public void onBuyAgain(int pos);
	}
	/**
	 * May be null; each dispatch in btnOneClick and btnTwoClick checks it first, so taps are then
	 * dropped without effect.
	 */
	private OrderItemActionListener mListener = null;

	/**
	 * The caller's list is stored as given; getView and the click handlers both index into it, so
	 * its order must match the positions the list view shows.
	 */
	private ArrayList<OrderDetail> mData=null;
	private Context mCxt=null; 
	public OrderAdapter(Context context,ArrayList<OrderDetail> data,OrderItemActionListener listener){
		this.mData=data;
		this.mCxt=context;
		this.mListener = listener;
		// Must run after mCxt is assigned, since the palette is read through the context; with a
		// null context the dot array stays null.
		getColorDrawable();
	}
	
	/**
	 * One drawable per colour in order_tags_colors, in the same order; TagsAdapter takes entry i
	 * for tag i.
	 */
	private Drawable[] mDotDrawable = null;
	
	/**
	 * Decodes ic_round once and passes that bitmap with each parsed colour to
	 * DrawableUtil.translatBitmap, wrapping every result in a BitmapDrawable. Color.parseColor
	 * throws IllegalArgumentException on a malformed entry, which would fail the constructor.
	 */
	private void getColorDrawable() {
		if(mCxt!=null){
			String[] mColor =mCxt.getResources().getStringArray(R.array.order_tags_colors);
			mDotDrawable = new Drawable[mColor.length];
			Bitmap mDotBitmap =  BitmapFactory.decodeResource(mCxt.getResources(), R.drawable.ic_round);
					for(int i=0;i<mColor.length;i++){
						int color = Color.parseColor(mColor[i]);
						mDotDrawable[i] = new BitmapDrawable(DrawableUtil.translatBitmap(mDotBitmap, color));
					}
		}
	}

	@Override
	public int getCount() {
		return mData==null ? 0: mData.size();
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
		ViewHolder holder = null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=LayoutInflater.from(mCxt).inflate(R.layout.layout_order_item, null);
			holder.v_top=convertView.findViewById(R.id.view_order_item_top);
			holder.tv_time=(TextView) convertView.findViewById(R.id.tv_order_item_time);
			holder.civ_image=(CircleImageView) convertView.findViewById(R.id.civ_order_item_avatar);
			holder.tv_name=(TextView) convertView.findViewById(R.id.tv_order_item_nickname);
			holder.btn_cancel=(Button) convertView.findViewById(R.id.btn_order_item_refund);
			holder.btn_send=(Button) convertView.findViewById(R.id.btn_order_item_againt);
			holder.tv_orderNum=(TextView) convertView.findViewById(R.id.tv_order_item_num);
			holder.ll_action=(LinearLayout) convertView.findViewById(R.id.ll_order_item_action);
			holder.ll_user=(LinearLayout) convertView.findViewById(R.id.ll_order_item_user);
			holder.gv_tag=(GridView) convertView.findViewById(R.id.gv_order_item_tags);
			holder.tv_status=(TextView) convertView.findViewById(R.id.tv_order_item_status);
			holder.rl_product=(RelativeLayout)convertView.findViewById(R.id.rl_order_item_product_info);
			holder.img_product=(URLImageView)convertView.findViewById(R.id.iv_order_item_product_img);
			holder.text_product_intro=(TextView)convertView.findViewById(R.id.iv_order_item_product_intro);
			holder.text_product_price=(TextView)convertView.findViewById(R.id.iv_order_item_product_price);
			//设置点击事件
			holder.btn_send.setOnClickListener(listener);
			holder.btn_cancel.setOnClickListener(listener);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		//设置tag
		holder.btn_cancel.setTag(position);
		holder.btn_send.setTag(position);
		//获取订单item
		OrderDetail orderItem=mData.get(position);
		
		//设置按钮状态
		String status_current=orderItem.status;
		// Integer.valueOf throws NumberFormatException if status is null or not a number, so every
		// order must carry a numeric status.
		int status=Integer.valueOf(status_current);
		//复用的视图可能仍显示退款状态
		holder.tv_status.setVisibility(View.GONE);
		// Status 1 shows pay and cancel; 2 and 3 show refund and send again; 4 and 5 show only see
		// logistics, with the user row; 6 and 7 put see logistics on the cancel button and buy
		// again on the other for product orders only; 8 and 9 hide both buttons and show a
		// refunding or refunded text. Any other status leaves the visibility the row had before.
		switch(status){
		case 1:
			holder.ll_user.setVisibility(View.GONE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_send.setVisibility(View.VISIBLE);
			holder.btn_cancel.setVisibility(View.VISIBLE);
			holder.btn_send.setText(R.string.pay_now);
			holder.btn_cancel.setText(R.string.cancel_order);
			break;
		case 2:
			holder.ll_user.setVisibility(View.GONE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_cancel.setVisibility(View.VISIBLE);
			holder.btn_send.setVisibility(View.VISIBLE);
			holder.btn_cancel.setText(R.string.request_refund);
			holder.btn_send.setText(R.string.send_againt);
			break;
		case 3:
			holder.ll_user.setVisibility(View.GONE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_send.setVisibility(View.VISIBLE);
			holder.btn_cancel.setVisibility(View.VISIBLE);
			holder.btn_cancel.setText(R.string.request_refund);
			holder.btn_send.setText(R.string.send_againt);
			break;
		case 4:
		case 5:
			holder.ll_user.setVisibility(View.VISIBLE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_cancel.setVisibility(View.GONE);
			holder.btn_send.setVisibility(View.VISIBLE);
			holder.btn_send.setText(R.string.see_logistics);
			break;
		case 6:	
			holder.ll_user.setVisibility(View.VISIBLE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_cancel.setVisibility(View.VISIBLE);
			// Only product orders (type "2") show buy again; for others the send button is hidden
			// even though its label is still set below.
			if(orderItem.type.equals("2")){
				holder.btn_send.setVisibility(View.VISIBLE);
			}else{
				holder.btn_send.setVisibility(View.GONE);
			}
			holder.btn_cancel.setText(R.string.see_logistics);
			holder.btn_send.setText(R.string.buy_again);
			break;
		case 7:
			holder.ll_user.setVisibility(View.VISIBLE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_cancel.setVisibility(View.VISIBLE);
			if(orderItem.type.equals("2")){
				holder.btn_send.setVisibility(View.VISIBLE);
			}else{
				holder.btn_send.setVisibility(View.GONE);
			}
			holder.btn_cancel.setText(R.string.see_logistics);
			holder.btn_send.setText(R.string.buy_again);
			break;
		case 8:
			holder.ll_user.setVisibility(View.GONE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_send.setVisibility(View.GONE);
			holder.btn_cancel.setVisibility(View.GONE);
			holder.tv_status.setVisibility(View.VISIBLE);
			holder.tv_status.setText(R.string.refund_ing);
			break;
		case 9:
			holder.ll_user.setVisibility(View.GONE);
			holder.ll_action.setVisibility(View.VISIBLE);
			holder.btn_send.setVisibility(View.GONE);
			holder.btn_cancel.setVisibility(View.GONE);
			holder.tv_status.setVisibility(View.VISIBLE);
			holder.tv_status.setText(R.string.refund_finish);
			break;
		default:
			
			break;
		}
		holder.btn_cancel.setOnClickListener(listener);
		holder.btn_send.setOnClickListener(listener);
		
		//设置用户昵称
		String name = orderItem.user.remark;
		// The display name falls back in order: remark, then nickname, then the no_nickname
		// string; e.g. an empty remark and nickname "abc" shows "abc".
		if(TextUtils.isEmpty(name)){
			name = orderItem.user.nickname;
		}
		if(TextUtils.isEmpty(name)){
			name = mCxt.getString(R.string.no_nickname);
		}
		holder.tv_name.setText(name);
		//设置下单时间
		String time=TimeUtils.getDateTextByFormat("yyyy-MM-dd HH:mm:ss", Long.parseLong(orderItem.add_time)*1000);
		holder.tv_time.setText(time);
		//设置订单号
		holder.tv_orderNum.setText(mCxt.getResources().getString(R.string.order_num)+orderItem.uuid);
		//加载用户头像
		ImageLoader.getInstance().displayImage(orderItem.user.avatar, holder.civ_image, getDisplayImageOptions());
		//若为产品
		if("2".equals(orderItem.type)){
			//设置显示占压tag
			holder.gv_tag.setAdapter(null);
			//设置显示产品
			holder.rl_product.setVisibility(View.VISIBLE);
			// The block shows the order's first product: its picture and title.
			OrderProduct product = orderItem.item == null || orderItem.item.isEmpty() ? null : orderItem.item.get(0);
			// With no products a null URI is passed, and the options show ic_stub as the empty-URI
			// image; a null title clears the text left by a recycled row.
			ImageLoader.getInstance().displayImage(product == null ? null : product.thumb, holder.img_product, getDisplayImageOptions());
			holder.text_product_intro.setText(product == null ? null : product.title);
			//设置价格
			holder.text_product_price.setText(mCxt.getString(R.string.unit)+orderItem.money);
		}
		//若为奖券
		else{
			//设置不显示产品
			holder.rl_product.setVisibility(View.GONE);
			//复制一份，避免每次刷新都向数据中追加价格
			ArrayList<String> tags = orderItem.config_names == null ? null : new ArrayList<String>(orderItem.config_names);
			// Null tag names leave the grid with no rows at all, not even the price.
			if(tags!=null){
				// The price is added as one more tag only while there are fewer than six names: 3
				// names give 4 tags ending with the price, 6 names give 6 tags and no price.
				if(tags.size()<6){
					tags.add(mCxt.getResources().getString(R.string.unit)+orderItem.money);
				}
			}
			// A new adapter is built on every bind, so the grid shows this order's tags rather
			// than those of the recycled row.
			TagsAdapter mTagsAdapter = new TagsAdapter(tags);
			holder.gv_tag.setAdapter(mTagsAdapter);
		}
		//颜色控制
		if(orderItem.is_sendme.equals("1")){
			// is_sendme "1" paints the header strip yellow and any other value red; equals throws
			// if is_sendme is null.
			holder.v_top.setBackgroundResource(R.color.yellow_ffcc42);
		}else{
			holder.v_top.setBackgroundResource(R.color.red_ff4258);
		}
		
		return convertView;
	}
	
	/**
	 * Builds a fresh options object on each call: memory and disk caching are on, images are
	 * downsampled by whole-number factors, and ic_stub stands in for empty or failed loads.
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
	
	class ViewHolder{
		public CircleImageView civ_image;
		public TextView tv_name;
		public TextView tv_time;
		public TextView tv_status;
		public TextView tv_orderNum;
		public Button btn_cancel;
		public Button btn_send;
		public GridView gv_tag;
		public LinearLayout ll_action;
		public LinearLayout ll_user;
		private View v_top;
		public RelativeLayout rl_product;
		public URLImageView img_product;
		public TextView text_product_intro;
		public TextView text_product_price;
	}

	/**
	 * 标签适配器
	 *
	 */
	class TagsAdapter extends BaseAdapter{

		private ArrayList<String> mList = null;

		public TagsAdapter(ArrayList<String> tags){
			mList = tags;
		}
		
		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubHolder holder;
			if(convertView==null){
				holder=new SubHolder();
				convertView=LayoutInflater.from(mCxt).inflate(R.layout.layout_tags_item, null);
				holder.iv_dot = (ImageView) convertView.findViewById(R.id.iv_tags_dot);
				holder.tv_tags=(TextView) convertView.findViewById(R.id.tv_tags_name);
				convertView.setTag(holder);
			}else{
				holder=(SubHolder) convertView.getTag();
			}
			// Dot colour follows the tag's index, so tag i is drawn with palette colour i; when
			// the palette was never built, the dot image is left unchanged.
			if(mDotDrawable != null){
				holder.iv_dot.setImageDrawable(mDotDrawable[position]);
			}
			holder.tv_tags.setText(mList.get(position));
			return convertView;
		}
		
		
		class SubHolder{
			public ImageView iv_dot;
			public TextView tv_tags;
		}
		
	}
	
	/**
	 * Handles btn_send: status 1 pays, 2 and 3 send again, 4 and 5 show logistics, 6 and 7 buy
	 * again, and other statuses do nothing. The status is read from the data at tap time.
	 */
	private void btnOneClick(int pos){
		OrderDetail info = mData.get(pos);
		int status = Integer.valueOf(info.status);
		switch (status) {
		case 1:
			if(mListener!=null){
				mListener.onActionPay(pos);
			}
			break;
		case 2:
		case 3:
			if(mListener!=null){
				mListener.onActionSend(pos);
			}
			break;
		case 4:
		case 5:
			if(mListener!=null){
				mListener.onSeeLogis(pos);
			}
			break;
		case 6:
		case 7:
			if(mListener!=null){
				mListener.onBuyAgain(pos);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles the refund-id button (held as btn_cancel): status 1 cancels, 2, 3, 4 and 5 request a
	 * refund, 6 and 7 show logistics, and other statuses do nothing. For 1, 2, 3, 6 and 7 these
	 * actions match the labels getView sets on that button.
	 */
	private void btnTwoClick(int pos){
		OrderDetail info = mData.get(pos);
		int status = Integer.valueOf(info.status);
		switch (status) {
		case 1:
			if(mListener!=null){
				mListener.onActionCancel(pos);
			}
			break;
		case 2:
		case 3:
			if(mListener!=null){
				mListener.onActionRefund(pos);
			}
			break;
		case 6:
		case 7:
			if(mListener!=null){
				mListener.onSeeLogis(pos);
			}
			break;
		case 4:
		case 5:
			if(mListener!=null){
				mListener.onActionRefund(pos);
			}
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 订单项按钮点击监听
	 */
	View.OnClickListener listener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag is the Integer position written in getView; the cast throws if a button
			// reaches here without it.
			int pos=(Integer) v.getTag();
			// Dispatch is by view id: the againt button goes to btnOneClick and the refund button
			// to btnTwoClick.
			switch(v.getId()){
			case R.id.btn_order_item_againt:
				btnOneClick(pos);
				break;
			case R.id.btn_order_item_refund:
				btnTwoClick(pos);
				break;
			default:
				break;
			}
		}
	};
	
}
