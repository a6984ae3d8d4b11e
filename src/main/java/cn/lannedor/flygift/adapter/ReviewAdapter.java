/*
 * Renders product reviews as rows with the reviewer's avatar, name, formatted time and text,
 * inflating through a weakly held activity. A thin gap view separates rows and is hidden under the
 * last one.
 */
package cn.lannedor.flygift.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ReviewInfo;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ReviewAdapter extends BaseAdapter{

	private ArrayList<ReviewInfo> mData=null;
	
	/**
	 * Weak so the adapter does not keep the activity alive; inflation dereferences get() directly,
	 * so rows are only built while the activity exists.
	 */
	private WeakReference<BaseActivity> mRefer=null;
	
	public ReviewAdapter(BaseActivity activity,ArrayList<ReviewInfo> data){
		this.mRefer=new WeakReference<BaseActivity>(activity);
		this.mData=data;
	}
	
	@Override
	public int getCount() {
		return mData==null ? 0 : mData.size();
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
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_review_item, null);
			holder.civ_img=(CircleImageView) convertView.findViewById(R.id.civ_review_item_avert);
			holder.tv_name=(TextView) convertView.findViewById(R.id.tv_review_item_name);
			holder.tv_time=(TextView) convertView.findViewById(R.id.tv_review_item_time);
			holder.tv_content=(TextView) convertView.findViewById(R.id.tv_review_item_content);
			holder.v_gap=convertView.findViewById(R.id.v_review_item_gap);
			
			
			convertView.setTag(holder);
		}else
			holder=(ViewHolder) convertView.getTag();
		//获取评论详情
		ReviewInfo info=(ReviewInfo) getItem(position);
		//设置图片
		ImageLoader.getInstance().displayImage(info.avatar, holder.civ_img, getDisplayImageOptions());
		//设置名称
		holder.tv_name.setText(info.uname);
		//设置时间
		long time=Long.parseLong(info.add_time);
		// add_time holds seconds; multiplying by 1000 gives the milliseconds TimeUtils takes, e.g.
		// "1500000000" becomes 1500000000000. Long.parseLong throws on a null or non-numeric
		// value.
		holder.tv_time.setText(TimeUtils.getLessDateTime(time * 1000));
		//设置评论内容
		holder.tv_content.setText(info.info);
		//判断是否为最后一条，决定是否显示gap
		if(position==mData.size()-1){
			holder.v_gap.setVisibility(View.GONE);
		}else{
			holder.v_gap.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * A new options object per call; ic_stub covers empty or failed avatar URLs.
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

	/**
	 * Holds the row's child views so lookups happen once per inflated row.
	 */
	class ViewHolder{
		public CircleImageView civ_img=null;
		public TextView tv_name=null;
		public TextView tv_time=null;
		public TextView tv_content=null;
		public View v_gap=null;
	}
	
}
