/*
 * Binds conversation entries (HistoryMsg) to list rows, recycling each row's views through a
 * ViewHolder kept in the row's tag. For each row it picks a display name, loads the avatar with
 * ImageLoader, and chooses the content text: plain text, a picture label, or a gift sentence built
 * from the contact's name. It also shows a badge for new messages and shows the floot bar only
 * when the local database holds a TLastViewInfo row for the current user and the message's tid.
 * The activity is reached through a weak reference, and the current user is read from it once and
 * then cached for later rows.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.HistoryMsg;
import cn.lannedor.flygift.bean.TLastViewInfo;
import cn.lannedor.flygift.bean.UserInfo;
import cn.obnenor.fans.mall.R;

import com.activeandroid.query.Select;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.BadgeView;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.List;

public class NewMsgAdapter extends BaseAdapter{

	/**
	 * Every inflate, resource lookup and current-user lookup goes through mRefer.get().
	 */
	private WeakReference<BaseActivity> mRefer = null;
	private List<HistoryMsg> mData = null;
	/**
	 * Keyed by msg.tid. When an entry exists, its show name replaces the message nickname and is
	 * also used in the gift sentences.
	 */
	private ArrayMap<String,ContcatsInfo> mContactMap = null;
	/**
	 * Filled by the first getView call that finds it null, then reused for every later row.
	 */
	private UserInfo mUserInfo = null;
	
	public NewMsgAdapter(BaseActivity at,List<HistoryMsg> data,ArrayMap<String,ContcatsInfo> contactMap){
		this.mRefer = new WeakReference<BaseActivity>(at);
		this.mData = data;
		this.mContactMap = contactMap;
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so the list shows nothing instead of failing.
		return mData == null ? 0 : mData.size();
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
		ViewHolder mHolder = null;
		// Views are looked up and the badge is built only for a newly inflated row; a recycled row
		// reuses the holder stored by setTag.
		if(convertView == null){
			convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_new_msg_item, null);
			mHolder = new ViewHolder();
			mHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_msg_item_content);
			mHolder.tv_name    = (TextView) convertView.findViewById(R.id.tv_msg_item_name);
			mHolder.tv_time    = (TextView) convertView.findViewById(R.id.iv_msg_item_foot_time);
			mHolder.civ_avatar = (CircleImageView) convertView.findViewById(R.id.civ_msg_flygift_icon);
			mHolder.iv_footer  = (ImageView) convertView.findViewById(R.id.iv_msg_item_foot);
			mHolder.iv_content_type  = (ImageView) convertView.findViewById(R.id.iv_msg_item_type);
			mHolder.ll_floot = (LinearLayout) convertView.findViewById(R.id.ll_new_msg_floot);
			mHolder.v_driver = convertView.findViewById(R.id.v_new_msg_item_driver);
			// The badge is attached to the avatar and configured once per inflated row, not on
			// each bind.
			mHolder.mBadgeView = new BadgeView(mRefer.get(), mHolder.civ_avatar);
			mHolder.mBadgeView.setBadgePosition(2);
			mHolder.mBadgeView.setBadgeSize(8);
			convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		HistoryMsg msg = mData.get(position);
		if(msg != null){
			ContcatsInfo info = mContactMap.get(msg.tid);
			if(info != null){
				mHolder.tv_name.setText(info.getShowName());
			}else{
				mHolder.tv_name.setText(msg.nickname);
			}
			
			ImageLoader.getInstance().displayImage(msg.avatar_thumb, mHolder.civ_avatar,getDisplayImageOptions());
			
			// A message with empty text but hasimg "1" or a non-null imgs shows the picture label
			// rather than a blank line.
			if(TextUtils.isEmpty(msg.content) && ("1".equals(msg.hasimg) || null != msg.imgs)){
				mHolder.tv_content.setText(R.string.pic_label);
			}else{
				mHolder.tv_content.setText(msg.content);
			}
			
			if(mUserInfo == null){
				mUserInfo = mRefer.get().getCurrentUser();
			}
			// For a gift with a known contact, this overwrites the content text set above. If the
			// sender uid is non-empty and differs from the current user's id, the text is name +
			// "from" string; otherwise, including an empty uid or no user, it is "to" string +
			// name + base string. Without contact info the plain content stays and only the gift
			// icon appears.
			if("1".equals(msg.isgift)){
				if(info != null){
					if(mUserInfo != null && !TextUtils.isEmpty(msg.uid) && !msg.uid.equals(mUserInfo.id)){
						mHolder.tv_content.setText(info.getShowName() + mRefer.get().getResources().getString(R.string.msg_send_gift_from));
					}else{
						mHolder.tv_content.setText(mRefer.get().getResources().getString(R.string.msg_send_gift_to) + info.getShowName()+mRefer.get().getResources().getString(R.string.msg_send_gift_base));
					}
				}
				mHolder.iv_content_type.setVisibility(View.VISIBLE);
			}else{
				mHolder.iv_content_type.setVisibility(View.GONE);
			}
			
			// Both branches set the badge state, so a recycled row never keeps the previous row's
			// badge.
			if("1".equals(msg.isnew)){
				mHolder.mBadgeView.show();
			}else{
				mHolder.mBadgeView.hide();
			}
			
			// Runs one database query per bound row.
			TLastViewInfo floot = getFlootInfo(msg);
			if(floot != null){
				mHolder.ll_floot.setVisibility(View.VISIBLE);
			}else{
				mHolder.ll_floot.setVisibility(View.GONE);
			}
			
			// The last row's divider spans the full width; every other divider is indented by 60dp
			// converted to pixels.
			if(position == mData.size() - 1){
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHolder.v_driver.getLayoutParams();
				lp.leftMargin = 0;
				mHolder.v_driver.setLayoutParams(lp);
			}else{
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHolder.v_driver.getLayoutParams();
				lp.leftMargin = (int) WidgetUtil.dp2pxFloat(mRefer.get(), 60);
				mHolder.v_driver.setLayoutParams(lp);
			}
		}
		return convertView;
	}
	
	private TLastViewInfo getFlootInfo(HistoryMsg msg){
		TLastViewInfo info = null;
		if(msg != null){
			// Matches the current user's id as rid and the message's tid; executeSingle yields one
			// matching row or null, and null hides the floot bar.
			info = new Select().from(TLastViewInfo.class).where("rid=?",mRefer.get().getCurrentUser().id).and("tid=?", msg.tid).executeSingle();
		}
		return info;
	}
	
	class ViewHolder{
		public BadgeView mBadgeView = null;
		public CircleImageView civ_avatar = null;
		public TextView tv_time = null;
		public TextView tv_name = null;
		public TextView tv_content = null;
		public ImageView iv_footer = null;
		public ImageView iv_content_type = null;
		public LinearLayout ll_floot = null;
		public View v_driver;
	}
	

	/**
	 * Builds new options on each call: memory and disk caching, EXIF orientation, RGB_565 bitmaps
	 * and in-sample scaling.
	 */
	private DisplayImageOptions getDisplayImageOptions(){
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		return builder.build();
	}
}
