/*
 * Shows one product as a row with a name, a price and a buy button. The button's label and enabled
 * state follow the product's shelf flag and stock. The constructor inflates the layout and then
 * fills it from the given info. Tapping buy passes the product's uuid and price to the supplied
 * callback.
 */
package cn.lannedor.flygift.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.AritcleProductInfo;
import cn.obnenor.fans.mall.R;

public class ProductView extends LinearLayout
{

	private View mView = null;
	private Activity mCxt = null;
	private TextView tv_price = null;
	private Button btn_buy = null;
	private AritcleProductInfo mInfo = null;
	private OnCallBack mCallBack = null;
	private View mSplitView = null;
	private TextView tv_name = null;

	public ProductView(Activity context, AritcleProductInfo info, OnCallBack callBack)
	{
		super(context);
		mCxt = context;
		mInfo = info;
		mCallBack = callBack;
		initView();
		setInfo();
	}

	private void initView()
	{
		mView = LayoutInflater.from(mCxt).inflate(R.layout.layout_article_product, null);
		mSplitView = mView.findViewById(R.id.view_article_product_splite);
		tv_name = (TextView) mView.findViewById(R.id.tv_article_product_name);
		tv_price = (TextView) mView.findViewById(R.id.tv_article_product_price);
		btn_buy = (Button) mView.findViewById(R.id.btn_article_product_buy);

		btn_buy.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (mCallBack != null)
				{
					// Only the uuid and price strings are handed over; what a purchase does is up
					// to the callback.
					mCallBack.callBack(mInfo.uuid, mInfo.price);
				}
			}
		});

		addView(mView);
	}

	private void setInfo()
	{
		if (mInfo != null)
		{
			// The price string is shown as given, after the unit text, with no formatting.
			tv_price.setText(getResources().getString(R.string.unit) + mInfo.price);
			tv_name.setText(mInfo.title);

			// The shelf flag is checked before stock: any value other than "1" counts as on shelf,
			// and only then is the stock checked.
			if (!"1".equals(mInfo.isdel))// 是否下架1：下架，0上架
			{
				int goods_stock = Integer.valueOf(mInfo.goods_stock);// 库存数量

				// Zero or negative stock shows the sold-out text and disables the button.
				if (goods_stock > 0)
				{
					btn_buy.setText(getResources().getString(R.string.buy_gift));
					btn_buy.setEnabled(true);
				}
				else
				{
					btn_buy.setText(getResources().getString(R.string.sale_out));
					btn_buy.setEnabled(false);
				}
			}
			else
			{
				btn_buy.setText(getResources().getString(R.string.shelves));
				btn_buy.setEnabled(false);
			}

		}
	}

	/**
	 * Hides the divider line; does nothing if the layout has no divider view.
	 */
	public void hideSpliteLine()
	{
		if (mSplitView != null)
		{
			mSplitView.setVisibility(View.GONE);
		}
	}

	public interface OnCallBack
	{
		public void callBack(String uuid, String price);
	}

}
