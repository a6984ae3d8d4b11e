/*
 * A collapsible question panel: a coloured header row (title, chosen answer, icon) sits above a
 * list of answer options whose height AnimaRunable animates between 0 and mContentHeight by
 * re-posting itself to this view's message queue each frame. switchAnima stretches one panel and
 * shrinks another, and list clicks are attached when a stretch finishes and removed when a shrink
 * finishes. Picking an option stores it as mAnswer, refreshes the header, reports the view id and
 * the option's options to OnAnswerCallBack, and redraws the list so the chosen row takes the
 * header colour. setReady fades a cover view in or out, clearing the answer when not ready, and
 * the icon is loaded asynchronously and tinted into two state bitmaps.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.bean.QuestenInfo;
import cn.lannedor.flygift.bean.QuestenOptions;
import cn.lannedor.flygift.tools.DrawableUtil;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.ColorTransition;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SubFlyGiftView extends FrameLayout{

	private LinearLayout ll_head;
	private TextView tv_title,tv_asnwer;
	private ListView lv_content;
	/** gap 分割线 */
	private View v_conver,v_grap;
	private ImageView iv_icon;
	/**
	 * Supplies name, color and img; color goes through Color.parseColor in initView, so it must be
	 * a valid colour string or construction throws IllegalArgumentException.
	 */
	private QuestenInfo mInfo;/** 问题数据 */
	private List<QuestenOptions> mOptionList = new ArrayList<QuestenOptions>();
	private AnserAdapter mAdapter;/** 答案项适配器 */
	/**
	 * Full list height when stretched; it is also the base of the 50% open threshold in
	 * setTitleInfo and of the row height in AnserAdapter.
	 */
	private int mContentHeight = 0;/** 答案项视图高度 */
	private OnAnswerCallBack mCallBack;/** 答案回调接口  */
	private AnimaRunable mAnimaRunable;/** 动画任务 */
	private OnAnimaListener mAnimaListener;/** 动画回调接口 */
	/**
	 * Select background and default text stay white; default background is replaced by
	 * mInfo.color in initView.
	 */
	private int SELECT_BG_COLOR = Color.WHITE;/** 选中态背景 */
	private int DEFAULT_BG_COLOR = Color.WHITE;/** 默认显示背景 */
	private int DEFAULT_TEXT_COLOR = Color.WHITE;/** 默认字体颜色 */
	private int SELECT_TEXT_COLOR = 0xff12171f;/** 选中时字体颜色 */
	private boolean isReady =true;/** 是否为就绪态  */
	private QuestenOptions mAnswer;
	/**
	 * Index 0 is the icon tinted with DEFAULT_TEXT_COLOR and index 1 with SELECT_TEXT_COLOR; it
	 * stays null until the image load completes, and until then setTitleInfo leaves the icon
	 * untouched.
	 */
	private Bitmap[] mStateBitmap = null;
	/**
	 * 列表项单击后的回调
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The order matters: mAnswer is set before setTitleInfo so the header shows it, and
			// setAdapter runs last so the list recolours the chosen row; with no callback set, a
			// click changes nothing.
			QuestenOptions answer = (QuestenOptions) parent.getAdapter().getItem(position);
			if(mCallBack != null && answer != null){
				mAnswer = answer;
				setTitleInfo();
				mCallBack.callBack(getId(), answer.options);
				setAdapter();
			}
		}
	};
	/**
	 * info must be non-null, because initView reads its color and img straight away.
	 */
	public SubFlyGiftView(Context context , QuestenInfo info , int contenteight) {
		super(context);
		mInfo = info; 
		mContentHeight = contenteight;
		
		mAnimaRunable = new AnimaRunable();
		initView();
	}

	
	public void setAnimaListener(OnAnimaListener listener){
		this.mAnimaListener = listener;
	}
	
	/**
	 * 获取视图动画任务
	 * @return
	 */
	public AnimaRunable getAnimaRunable(){
		return mAnimaRunable;
	}
	
	public void setAnswerCallBack(OnAnswerCallBack callBack){
		mCallBack = callBack ; 
	}
	/**
	 * 视图初始化
	 */
	private void initView(){
		// Inflated without a parent and then attached with addView at the end of initView.
		View title_layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_flygift_title, null);
		ll_head = (LinearLayout) title_layout.findViewById(R.id.ll_flygift_head);
		tv_title = (TextView) title_layout.findViewById(R.id.tv_flygift_title);
		tv_asnwer = (TextView) title_layout.findViewById(R.id.tv_flygift_answer);
		iv_icon = (ImageView) title_layout.findViewById(R.id.iv_flygift_icon);
		v_grap = title_layout.findViewById(R.id.view_flygift_gap);
		lv_content = (ListView) title_layout.findViewById(R.id.lv_flygift_content);
		v_conver = title_layout.findViewById(R.id.view_flygift_cover);
		ViewHelper.setAlpha(v_conver, 0.0f);
		DEFAULT_BG_COLOR = Color.parseColor(mInfo.color);
		ll_head.setBackgroundColor(DEFAULT_BG_COLOR);
		if(mStateBitmap == null){
			ImageLoader.getInstance().loadImage(mInfo.img, getDisplayImageOptions(), new SimpleImageLoadingListener(){

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					if(loadedImage != null){
						// Both bitmaps come from the same loaded image; setTitleInfo then picks
						// one by the current list height.
						mStateBitmap = new Bitmap[2];
						mStateBitmap[0] = DrawableUtil.translatBitmap(loadedImage, DEFAULT_TEXT_COLOR);
						mStateBitmap[1] = DrawableUtil.translatBitmap(loadedImage, SELECT_TEXT_COLOR);
						setTitleInfo();
					}
				}});
		}
		addView(title_layout);
	}
	/**
	 * 获取图片加载选项
	 * @return
	 */
	public DisplayImageOptions getDisplayImageOptions(){
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		return builder.build();
	}
	
    public QuestenOptions getAnswer() {
		return mAnswer;
	}


	public void setAnswer(QuestenOptions answer) {
		this.mAnswer = answer;
	}


	/**
     * 设置标题及答案的内容
     */
    private void setTitleInfo(){
		tv_title.setText(mInfo.name);
		if(mAnswer != null){
			tv_asnwer.setVisibility(View.VISIBLE);
			tv_asnwer.setText(mAnswer.name);
			setHeadAlpha(1.0f);
		}else{
			tv_asnwer.setVisibility(View.GONE);
			/** 底部答案显示阀值判定 **/
			if(lv_content.getHeight() > mContentHeight * 0.5f){
				setHeadAlpha(1.0f);
			}else{
				setHeadAlpha(0.6f);
			}
		}
		/** 底部答案显示阀值判定 **/
		if(lv_content.getHeight() > mContentHeight * 0.5f){
			if(mStateBitmap != null){
				iv_icon.setImageBitmap(mStateBitmap[1]);
			}
		}else{
			if(mStateBitmap!= null){
				iv_icon.setImageBitmap(mStateBitmap[0]);
			}
		}
		ll_head.invalidate();
	}
	
	private void setHeadAlpha(float alpha){
		ViewHelper.setAlpha(tv_asnwer, alpha);
		ViewHelper.setAlpha(tv_title, alpha);
		ViewHelper.setAlpha(iv_icon, alpha);
	}
	
	/**
	 * Clears any running animation, then fades the cover over 500 ms only if it is not already at
	 * the target alpha; marking not ready also drops the current answer from the header.
	 */
	public void setReady(boolean b){
		isReady = b ;
		v_conver.clearAnimation();
		if(!isReady){
			mAnswer = null;
			setTitleInfo();
			if(v_conver.getAlpha()!= 1.0f)
				ObjectAnimator.ofFloat(v_conver, "alpha",0.0f,1.0f).setDuration(500).start();
		}else{
			if(v_conver.getAlpha()!= 0.0f)
				ObjectAnimator.ofFloat(v_conver, "alpha",1.0f,0.0f).setDuration(500).start();
		}
			
	}
	
	public boolean getReady(){
		return isReady;
	}
	/**
	 * 设置视图总高
	 * @param height
	 */
	public void setHeight(int height){
		mContentHeight = height ;
	}
	
	/**
	 * 填充列表数据
	 * @param data
	 */
	public void setOptionList(List<QuestenOptions> data ){
		// A null list is ignored and the previous options stay; otherwise the options are copied
		// into mOptionList.
		if(data != null){
			mOptionList.clear();
			for(QuestenOptions option : data ){
				mOptionList.add(option);
			}
			setAdapter();
		}
	}
	
	/**
	 * 设置或刷新答案列表适配器
	 */
	private void setAdapter(){
		// The adapter is built only once, and its row height is fixed at that moment, so later
		// list sizes or setHeight calls only refresh the rows and do not resize them.
		if(mAdapter == null){
			mAdapter = new AnserAdapter();
			lv_content.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 启动面角收缩动画
	 */
	public static void switchAnima(SubFlyGiftView selectView , SubFlyGiftView needShrinkView , OnAnimaListener listener){
		if(selectView != null) {
			selectView.setAnimaListener(listener);
			selectView.getAnimaRunable().startAnima(500, AnimaRunable.ANIMA_STRETCH);
		}
		if(needShrinkView != null) {
			needShrinkView.getAnimaRunable().startAnima(500, AnimaRunable.ANIMA_SHRINK);
		}
	}
	/**
	 * 获取答案列表
	 * @return
	 */
	public View getContentView(){
		return lv_content;
	}
	
	/**
	 * One instance per panel; run is re-posted to the view's queue until elapsed time reaches
	 * mDura, and the final frame snaps height, header colour and click handling to the end state.
	 */
	class AnimaRunable implements Runnable{
		public final static int ANIMA_STRETCH = 1 ;
		public final static int ANIMA_SHRINK = 0;
		
		private long mDura ;
		private long mStartTime ;
		private boolean isFinish ;
		private int mType ; 
		
		private AccelerateDecelerateInterpolator mInterpolator ;
		public AnimaRunable(){
			mDura = 0L ;
			mStartTime = 0L ;
			isFinish = false;
			mType = 0 ;
			mInterpolator = new AccelerateDecelerateInterpolator();
		}
		public boolean isFinish(){
			return isFinish ;
		}
		@Override
		public void run() {
			if(!isFinish){
				// Fraction of the duration elapsed, e.g. 250 ms into 500 gives 0.5.
				float val = (System.currentTimeMillis() - mStartTime ) / (mDura * 1.0f);
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) lv_content.getLayoutParams();
				if(param == null)
					param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				if(val < 1){
					if(mType == ANIMA_STRETCH){
						// With mContentHeight 600 and val 0.5, the list is 300 px tall; the text,
						// background and icon alpha use the same fraction.
						param.height = (int)(mContentHeight * val) ;
						/** 字体颜色变色计算 **/
						tv_asnwer.setTextColor(ColorTransition.interpolateColor(DEFAULT_TEXT_COLOR, SELECT_TEXT_COLOR, val));
						tv_title.setTextColor(ColorTransition.interpolateColor(DEFAULT_TEXT_COLOR, SELECT_TEXT_COLOR, val));
						/** 背景变色计算 **/
						ll_head.setBackgroundColor(ColorTransition.interpolateColor(DEFAULT_BG_COLOR, SELECT_BG_COLOR, val));
						
						ViewHelper.setAlpha(iv_icon, val);
						// Refreshes the header near the end so the threshold check sees a list
						// already past half height.
						if(val > 0.9f){
							setTitleInfo();
						}
						/** 底部的视图分割线的消失显示控制 **/
						if(val > 0.5f)
							v_grap.setVisibility(View.VISIBLE);
					}else{
						// The mirror of the stretch: at val 0.25, a 600 px list is 450 px tall.
						param.height = (int)(mContentHeight * (1 -val));
						/** 背景变色计算 **/
						ll_head.setBackgroundColor(ColorTransition.interpolateColor(SELECT_BG_COLOR, DEFAULT_BG_COLOR, val));
						tv_asnwer.setTextColor(ColorTransition.interpolateColor(SELECT_TEXT_COLOR, DEFAULT_TEXT_COLOR, val));
						tv_title.setTextColor(ColorTransition.interpolateColor(SELECT_TEXT_COLOR, DEFAULT_TEXT_COLOR, val));
						
						ViewHelper.setAlpha(iv_icon, 1 - val);
						if( (1 - val) < 0.1f){
							setTitleInfo();
						}
						/** 底部的视图分割线的消失显示控制 **/
						if(val < 0.5f)
							v_grap.setVisibility(View.INVISIBLE);
					}
					
					lv_content.setLayoutParams(param);
					// Schedules the next frame; the chain stops only once val reaches 1.
					SubFlyGiftView.this.post(this);
				}else{
					isFinish = true;
					if(mType == ANIMA_STRETCH){
						param.height = mContentHeight ;
						ll_head.setBackgroundColor(SELECT_BG_COLOR);
						setItemClickListener();
					}else{
						param.height = 0;
						ll_head.setBackgroundColor(DEFAULT_BG_COLOR);
						removeItemClickListener();
					}
					lv_content.setLayoutParams(param);
					if(mAnimaListener != null)
						mAnimaListener.onFinish();
				}
			}
		}
		
		/**
		 * Restarts timing from now and resets isFinish, so calling it during a run restarts the
		 * animation from its first frame.
		 */
		public void startAnima(long dura , int anima){
			mDura = dura ;
			mStartTime = System.currentTimeMillis() ;
			mType = anima ;
			isFinish = false;
			if(mAnimaListener != null)
				mAnimaListener.onStar();
			SubFlyGiftView.this.post(this);
		}
	}
	
	/**
	 * 启动列表项单击事件
	 */
	public void setItemClickListener(){
		lv_content.setOnItemClickListener(listener);
	}
	
	/**
	 * 移除列表项单击事件
	 */
	public void removeItemClickListener(){
		lv_content.setOnItemClickListener(null);
	}
	
	class AnserAdapter extends BaseAdapter{
		private int mItemHeight = 0;
		public AnserAdapter(){
			// With an empty list or zero height, mItemHeight stays 0. Up to five options share the
			// height evenly, e.g. 600/4 = 150; more than five use 600/5.5 = 109 so that a half row
			// shows below the fifth.
			if(mOptionList != null && !mOptionList.isEmpty() && mContentHeight != 0){
				int size = mOptionList.size();
				if(size <= 5)
					mItemHeight = mContentHeight / size ;
				else
					mItemHeight = (int)(mContentHeight / 5.5);
			}
		}
		@Override
		public int getCount() {
			return mOptionList == null ? 0 : mOptionList.size() ;
		}

		@Override
		public QuestenOptions getItem(int position) {
			return mOptionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv_content ;
			if(convertView == null){
				tv_content = new TextView(getContext());
				tv_content.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight));
				tv_content.setGravity(Gravity.CENTER);
				tv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
				tv_content.setTextColor(Color.parseColor("#333333"));
				// The view is its own tag, so a recycled convertView is reused as the TextView.
				tv_content.setTag(tv_content);
			}else
				tv_content = (TextView) convertView.getTag();
			
			// Even rows are grey and odd rows white, giving alternating stripes.
			if(position % 2 == 0)
				tv_content.setBackgroundColor(Color.parseColor("#e6e6e6"));
			else
				tv_content.setBackgroundColor(Color.parseColor("#ffffff"));
			
			tv_content.setText(getItem(position).name);
			// The chosen row is matched by name and drawn in the header's default colour.
			if(mAnswer != null && getItem(position).name.equals(mAnswer.name)){
				tv_content.setTextColor(DEFAULT_BG_COLOR);
			}else {
				tv_content.setTextColor(Color.parseColor("#333333"));
			}
				
			return tv_content;
		}
		
	}
	
	public interface OnAnimaListener{
		void onFinish();
		void onStar();
	}
	
	public interface OnAnswerCallBack{
		/**
		 * id is the panel's view id, and the list is the chosen option's options field.
		 */
		void callBack(int id , List<QuestenOptions> anserList);
	}
}
