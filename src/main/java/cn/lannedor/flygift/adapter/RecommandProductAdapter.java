/*
 * Binds recommended products to rows showing a thumbnail, title and unit-prefixed price, reaching
 * resources and navigation through a weakly held activity. Its click listener reads a
 * RecommandProduct from the clicked view's tag and opens ProductDetailActivity with that product's
 * uuid in a Bundle.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.RecommandProduct;
import cn.lannedor.flygift.user.ProductDetailActivity;
import cn.obnenor.fans.mall.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RecommandProductAdapter extends BaseAdapter{
	/**
	 * Held weakly so the adapter does not keep the activity alive; get() returns null once the
	 * activity is collected, and the inflation, price and click code all dereference it directly.
	 */
	private WeakReference<BaseActivity> mRefer = null;
	private ArrayList<RecommandProduct> mData = null;

	public RecommandProductAdapter(BaseActivity activity,ArrayList<RecommandProduct> data){
		mRefer = new WeakReference<BaseActivity>(activity);
		this.mData = data;
	}
	
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public RecommandProduct getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_recommand_product, null);
			holder = new ViewHolder();
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_recommand_product_img);
			holder.tv_price = (TextView) convertView.findViewById(R.id.tv_recommand_product_price);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_recommand_product_title);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		RecommandProduct product = mData.get(position);
		// A null entry skips binding, so a reused row keeps whatever it showed before.
		if(product!=null){
			ImageLoader.getInstance().displayImage(product.thumb, holder.iv_img, getDisplayImageOptions());
			holder.tv_title.setText(product.title);
			holder.tv_price.setText(mRefer.get().getString(R.string.unit)+product.price);
		}
		return convertView;
	}
	
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		// RGB_565 stores two bytes per pixel instead of four, halving the memory of decoded
		// thumbnails.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.showImageForEmptyUri(R.drawable.ic_stub);
		builder.showImageOnFail(R.drawable.ic_stub);
		return builder.build();
	}
	
	class ViewHolder{
		public ImageView iv_img;
		public TextView tv_title;
		public TextView tv_price;
	}
	
	
	/**
	 * 推荐礼品点击监听
	 */
	View.OnClickListener listener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// A view tagged with anything other than a RecommandProduct throws ClassCastException
			// here; an untagged view does nothing.
			RecommandProduct info=(RecommandProduct) v.getTag();
			if(info!=null){
				Bundle data = new Bundle();
				// The detail screen receives only the uuid, not the product object itself.
				data.putString("productdetail:id", info.uuid);
				mRefer.get().toActivity(ProductDetailActivity.class, data);
			}
		}
	};
	
}
