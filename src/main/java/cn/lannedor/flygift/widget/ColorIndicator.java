/*
 * Shows a horizontal, bottom-aligned row of equal-width items, one per ColorIndicatorItem, and
 * picks each item's look from bit flags in its state: 8 loads an icon from iconUrl, 4 shows
 * selectText on selectColor, 2 shows the pull-up icon and 1 shows only the ball. setData must run
 * first, because it inflates one child per item with its index as view id and the selection
 * methods read mData. Selecting an item sets flags on it and runs playSwitchAnima, which slides
 * the child down, redraws it through setViewState while it is out of place, and slides it back.
 * updateAnserItem stores text on the current item and then advances mCurrentPosition when a next
 * item exists.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ColorIndicatorItem;
import cn.lannedor.flygift.tools.DrawableUtil;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 颜色指示器
 * ClassName: ColorIndicator
 */
public class ColorIndicator extends LinearLayout {

	/**
	 * data
	 */
	private ArrayList<ColorIndicatorItem> mData = null;
	/**
	 * item click Listener
	 */
	private AdapterView.OnItemClickListener mItemClickListener = null;
	/**
	 * auto calc width
	 */
	private int mWidth = 0;
	/**
	 * item's width
	 */
	private int mItemWidth = 0;
	/**
	 * show padding
	 */
	private static final int PADDING = 4;

	public ColorIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.BOTTOM);
	}

	public ColorIndicator(Context context) {
		this(context, null);
	}

	public ColorIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 设置当前选中的对象
	 * 
	 * @param position
	 */
	public void setCurrentItem(int position) {
		// Positions past the end are ignored; mData must already be set by setData or this line
		// throws.
		if (position >= mData.size()) {
			return;
		}
		updateViews(position, true);
	}
	
	/**
	 * 重新显示提示
	 * @param position
	 */
	public void reShow(int position){
		if (position >= mData.size()) {
			return;
		}
		// Same path as updateViews: flag 10 is 8|2, so e.g. state 1 becomes 1 & ~8 = 1, then 1 |
		// 10 = 11, which setViewState draws with the icon branch.
		ColorIndicatorItem selItem = mData.get(position);
		View currenSelect = getChildAt(position);
		playSwitchAnima(currenSelect, position, selItem, 10, null);
		mCurrentPosition = position;
	}
	
	/**
	 * Needs an item selected first: with mCurrentPosition still -1, mData.get throws. Flag 4
	 * clears bit 8 and sets bit 4, e.g. state 11 becomes 3 and then 7, so the item switches to the
	 * text-on-colour branch.
	 */
	public void updateAnserItem(String text){
		ColorIndicatorItem item = mData.get(mCurrentPosition);
		item.selectText = text;
		View oldSelect = getChildAt(mCurrentPosition);
		playSwitchAnima(oldSelect, mCurrentPosition, item, 4,null);
		//播放新控件动画
		if(mCurrentPosition+1 < mData.size()){
			// Advancing also moves mCurrentPosition; on the last item nothing advances and the
			// position stays put.
			updateViews(mCurrentPosition+1, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
	}

	public void setData(ArrayList<ColorIndicatorItem> list) {
		mData = list;
		// A null or empty list leaves the existing children and isEnable as they were.
		if (mData != null && mData.size() > 0) {
			isEnable = true;
			// Weight sum equals the item count and each child gets weight 1 in setViewState, so
			// all items share the width evenly.
			setWeightSum(mData.size());
			// Old children go first so child indexes, view ids and list indexes stay the same
			// numbers, which onClick and getChildAt rely on.
			removeAllViews();
			for (int i = 0; i < mData.size(); i++) {
				View view = LayoutInflater.from(getContext()).inflate(
						R.layout.layout_color_indicator_item_all, null);
				setViewState(view, mData.get(i));
				if (view != null) {
					view.setId(i);
					view.setOnClickListener(listener);
					addView(view);
				}
			}
		}
	}

	/**
	 * -1 means nothing selected yet; isReady and updateAnserItem compare against or index with it.
	 */
	private int mCurrentPosition = -1;

	private void updateViews(final int position, boolean last) {
		if (position >= mData.size()) {
			return;
		}
		ColorIndicatorItem selItem = mData.get(position);
		View currenSelect = getChildAt(position);
		playSwitchAnima(currenSelect, position, selItem, 10, null);
		mCurrentPosition = position;
	}

	/**
	 * 动画播放
	 * 
	 * @param position
	 */
	private void playSwitchAnima(final View view, final int position,
			final ColorIndicatorItem item, int flag,Animator.AnimatorListener animalistener) {
		AnimatorSet set = new AnimatorSet();
		// Any flag other than 8 first drops bit 8, so the item leaves the icon branch; a flag of 0
		// or less then adds nothing.
		if(flag != 8){
			item.state &= ~8;
		}
		if(flag > 0){
			item.state |= flag;
		}
		
		// The slide distance is whichever is larger, the view's current pixel height or
		// item.getHeight(), so the child moves fully below its slot.
		int height = view.getHeight() > item.getHeight() ? view.getHeight()
				: item.getHeight();

		// y轴的位移动画
		ObjectAnimator moveOut = ObjectAnimator.ofFloat(view,
				"translationY", 0,height );
		ObjectAnimator moveIn = ObjectAnimator.ofFloat(view, "translationY",
				height,0);
		moveOut.setDuration(400);
		moveIn.setDuration(200);
		// The new state is applied when the 400 ms slide out ends, while the child is pushed down,
		// and only then does the 200 ms slide back show it.
		moveOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				setViewState(view, item);	
			}
		});

		// Only the whole set gets the optional listener; every call shown passes null.
		if(animalistener != null){
			set.addListener(animalistener);
		}
		set.play(moveOut).before(moveIn);
		set.start();
	}

	private void setViewState(View view, ColorIndicatorItem item) {
		TextView tv_title = (TextView) view
				.findViewById(R.id.tv_flygift_indicator_title);
		ImageView iv_icon = (ImageView) view
				.findViewById(R.id.iv_flygift_indication_icon);
		ImageView iv_top = (ImageView) view
				.findViewById(R.id.iv_flygift_indication_top);
		LinearLayout ll_bg = (LinearLayout) view
				.findViewById(R.id.ll_flygift_indication_bg);

		if (view != null) {
			// Bits are tested from 8 down and the first match wins, e.g. state 11 (8|2|1) takes
			// the icon branch and state 7 takes the text branch; state 0 matches none and leaves
			// the visibilities untouched.
			if ((item.state&8) != 0) {
				tv_title.setVisibility(View.GONE);
				iv_icon.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.iconUrl, iv_icon,getDisplayImageOptions());
				iv_top.setImageResource(R.mipmap.ic_indicator_boll);
				ll_bg.setBackgroundColor(getResources()
						.getColor(android.R.color.white));
			} else if ((item.state&4) != 0) { 
				tv_title.setVisibility(View.VISIBLE);
				iv_icon.setVisibility(View.GONE);

				BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources()
						.getDrawable(R.mipmap.ic_indicator_boll);
				// The ball bitmap goes through DrawableUtil.translatBitmap with selectColor, and
				// the background takes the same colour.
				iv_top.setImageBitmap(DrawableUtil.translatBitmap(
						bitmapDrawable.getBitmap(), item.selectColor));
				ll_bg.setBackgroundColor(item.selectColor);

				tv_title.setText(item.selectText);
				iv_icon.setVisibility(View.GONE);
			} else if ((item.state&2) != 0) { 
				tv_title.setVisibility(View.GONE);
				iv_icon.setVisibility(View.VISIBLE);
				iv_icon.setImageResource(R.drawable.ic_pull_up);
				iv_top.setImageResource(R.mipmap.ic_indicator_boll);
				ll_bg.setBackgroundColor(getResources().getColor(
						android.R.color.white));
			} else if ((item.state&1) != 0) { 
				tv_title.setVisibility(View.GONE);
				iv_icon.setVisibility(View.GONE);
				iv_top.setImageResource(R.mipmap.ic_indicator_boll);
				ll_bg.setBackgroundColor(getResources().getColor(
						android.R.color.white));
			}
		}
		
		// item.getHeight() is taken as dp and converted to pixels; width 0 with weight 1 lets the
		// layout divide the strip.
		int height = (int) WidgetUtil.dp2pxFloat(getContext(), item.getHeight());
		LinearLayout.LayoutParams params = new LayoutParams(0,height);
		// PADDING/2 = 2 on each side, so neighbouring items are PADDING apart before the dp2pxFloat
		// conversion.
		params.leftMargin = (int) WidgetUtil.dp2pxFloat(getContext(), PADDING/2);
		params.rightMargin = (int) WidgetUtil.dp2pxFloat(getContext(), PADDING/2);
		params.weight = 1f;
		view.setLayoutParams(params);
	}

	OnClickListener listener =new OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = v.getId();
			// A click acts only if the item passes isReady and setEnable has not turned input off.
			if(isReady(position) && isEnable){
				setCurrentItem(position);
				if (mItemClickListener != null) {
					// The listener gets no parent or view, the item position, and the child count
					// in the id argument.
					mItemClickListener.onItemClick(null, null, position,getChildCount());
				}
			}
		}
	};

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	private boolean isReady(int position){
		// The current item is refused while its state is 0 or 1; any other item needs bit 2, e.g.
		// state 3 passes and state 1 does not.
		if(position == mCurrentPosition && mData.get(position).state <= 1){
			return false;
		}
		return (mData.get(position).state&2) != 0;
	}
	
	/**
	 * Builds new options on each call: cached in memory and on disk, with ic_stub shown for an
	 * empty or failing URL.
	 */
	public DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.showImageForEmptyUri(R.drawable.ic_stub);
		builder.showImageOnFail(R.drawable.ic_stub);
		return builder.build();
	}
	
	private boolean isEnable = true;
	public void setEnable(boolean value){
		isEnable = value;
	}
}
