/*
 * Shows a list of products as a stack of cards that the user swipes away one at a time; the last
 * child is the top card, tracked by mCurrentPosition. onInterceptTouchEvent watches swipe speed
 * and, once it passes 300 px/s, sets isFliping and takes over the gesture; onTouchEvent then drags
 * and tilts the top card, and on release it is either thrown off and removed or animated back.
 * onLayout shrinks and offsets each card below the top by depth, and the background cards are
 * animated up one level when a fling starts. Throwing the last card swaps in a loading view and
 * calls the listener's onLoad; setData fades that view out, rebuilds the cards from the new list
 * and calls onComplete. Like and card clicks go to the listener, and addLike or cancelLike update
 * the matching card.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.RecommandProduct;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.DLog;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SingleView extends ViewGroup {

	/**
	 * Stack depth: onLayout shows the top SHOW_NUM cards plus one more under them, and
	 * playScaleAnima walks this many cards below the top.
	 */
	private static int SHOW_NUM = 3;

	private static int DEFAULT_VELOCITY = 200;

	/**
	 * Top offset in px of every card in onLayout; static, so all instances share it. onMeasure
	 * recomputes it unless setTopPadding stored a nonzero value.
	 */
	private static int PADDING_TOP = 0;

	/**
	 * Inset in px per depth level; the constructor replaces the 11 with 11 dp in pixels. A card at
	 * depth d is narrowed by d times this on each side.
	 */
	private static int PADDING_BOTTOM = 11;

	/**
	 * Spec sizes saved by onMeasure; onLayout uses mWidth to center the cards, and onMeasure uses
	 * mHeight for the automatic top offset.
	 */
	private int mWidth = 0;

	private int mHeight = 0;

	private ArrayList<RecommandProduct> mData = null;

	/**
	 * Touch-down point of the gesture; moveForgroundView compares it with the last point to pick
	 * the throw direction on each axis.
	 */
	private float mPrimaryX = 0.0f;

	private float mPrimaryY = 0.0f;

	/**
	 * Previous point of the drag; each move step adds last minus first to the card's translation
	 * and then copies last into first.
	 */
	private float mFirstX = 0.0f;

	private float mFirstY = 0.0f;

	/**
	 * Latest position of the tracked pointer.
	 */
	private float mLastX = 0.0f;

	private float mLastY = 0.0f;

	/**
	 * Id of the pointer being followed, remapped by solvePointerUp when that finger lifts.
	 */
	private int mPointId = 0;

	/**
	 * Set once swipe speed passes 300 px/s; while true, onInterceptTouchEvent keeps the gesture
	 * away from the cards and both click listeners do nothing. It is cleared on ACTION_UP in
	 * onTouchEvent.
	 */
	private boolean isFliping = false;

	/**
	 * True from the end of the loading fade-in to the end of the fade-out; both touch handlers
	 * skip their gesture handling while it is set.
	 */
	private boolean isLoading = false;

	private AccelerateInterpolator mInterpolator = null;

	private VelocityTracker mVelocity = null;

	/**
	 * Index of the top card. setViewItems sets it to childCount - 1, so an empty list gives -1,
	 * and each throw lowers it by one when its animation starts.
	 */
	private int mCurrentPosition = 0;

	/**
	 * dp value given to setTopPadding; zero leaves PADDING_TOP to be derived in onMeasure.
	 */
	private int paddingTop = 0;

	private onCallBack mListener = null;

	/**
	 * Placeholder shown as the only child while new data loads, sized 280 by 360 dp like a card.
	 */
	private View mLoadView = null;

	/**
	 * Card size in px from 280 by 360 dp; onLayout uses it to center and scale each card.
	 */
	private int mItemWidth = 0;

	private int mItemHeight = 0;

	public SingleView(Context context) {
		this(context, null);
	}

	public SingleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SingleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInterpolator = new AccelerateInterpolator();
		mLoadView = LayoutInflater.from(context).inflate(R.layout.layout_flygift_load, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int)WidgetUtil.dp2pxFloat(getContext(), 280),
				(int)WidgetUtil.dp2pxFloat(getContext(), 360));
		mLoadView.setLayoutParams(lp);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mItemWidth = (int)WidgetUtil.dp2pxFloat(getContext(), 280);
		mItemHeight = (int)WidgetUtil.dp2pxFloat(getContext(), 360);
		// Assigns the shared static each time an instance is built; it always gets the same 11 dp
		// value.
		PADDING_BOTTOM = (int)WidgetUtil.dp2pxFloat(getContext(), 11);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// caculaSize returns the spec size in every mode, so an AT_MOST or UNSPECIFIED spec still
		// yields its size.
		mWidth = caculaSize(widthMeasureSpec);
		mHeight = caculaSize(heightMeasureSpec);
		DLog.i("width : " + mWidth + " height:" + mHeight);
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		// Example for the automatic top offset below at density 3 with mHeight 1920: 135 dp is 405
		// px and the card is 1080 px, so (1920 - 405 - 1080) * 0.5 truncates to 217, plus 44 dp
		// (132 px) gives PADDING_TOP 349.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// center the card stack vertically unless a top padding was set explicitly
		if(paddingTop == 0) PADDING_TOP = (int)((int)((mHeight - WidgetUtil.dp2pxFloat(getContext(),
				135) - mItemHeight) * 0.5f) + WidgetUtil.dp2pxFloat(getContext(), 44));
	}

	/**
	 * Stores a top offset in dp for onLayout to use; any nonzero value stops onMeasure from
	 * overwriting it, and zero brings back the automatic offset.
	 */
	public void setTopPadding(int padding) {
		paddingTop = padding;
		PADDING_TOP = (int)WidgetUtil.dp2pxFloat(getContext(), paddingTop);
	}

	public void setLoadListener(onCallBack listener) {
		mListener = listener;
	}

	/**
	 * Keeps the list reference and starts the 500 ms fade-out of the loading view; the cards are
	 * built from mData only when that fade ends, so changes made to the list before then are
	 * included.
	 */
	public void setData(ArrayList<RecommandProduct> list) {
		mData = list;
		stopLoading();
	}

	/**
	 * Inflates one card per non-null product in list order, so the last product becomes the last
	 * child and the top card. A uuid of "9999" gets the surprise layout, which has no title, price
	 * or like views. Each card carries its uuid as tag and its list index as id.
	 */
	public void setViewItems() {
		if(mData != null) {
			for(int i = 0; i < mData.size(); i++) {
				RecommandProduct product = mData.get(i);
				if(product != null) {
					View view = null;
					// Only this uuid selects the surprise layout; such a card gets no like
					// listener and addLike or cancelLike find no like icon in it.
					if("9999".equals(product.uuid)) {
						view = LayoutInflater.from(getContext()).inflate(R.layout.layout_single_suprise,
								null);
					} else {
						view = LayoutInflater.from(getContext()).inflate(R.layout.layout_single_itme,
								null);

						TextView tv_title = (TextView)view.findViewById(R.id.tv_single_item_title);
						TextView tv_price = (TextView)view.findViewById(R.id.tv_single_item_price);

						LinearLayout ll_like = (LinearLayout)view.findViewById(R.id.ll_single_item_like);
						TextView tv_like_num = (TextView)view.findViewById(R.id.tv_single_item_like_num);

						ImageView iv_like = (ImageView)view.findViewById(R.id.iv_single_item_like_icon);

						tv_title.setText(product.title);
						tv_price.setText(getResources().getString(R.string.unit) + product.price);
						tv_like_num.setText("" + product.likes);

						// The like row carries the product itself, so the click handler and
						// addLike or cancelLike read and flip the same is_like flag.
						ll_like.setTag(product);
						ll_like.setOnClickListener(clickLikeListener);
						if(product.is_like) {
							iv_like.setImageResource(R.drawable.ic_collect_pressed);
							DLog.i(product.title + "is like");
						} else {
							iv_like.setImageResource(R.drawable.ic_collect_normal);
						}
					}
					view.setTag(product.uuid);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int)WidgetUtil.dp2pxFloat(getContext(), 280),
							(int)WidgetUtil.dp2pxFloat(getContext(), 360));
					// Passing false means no layout is requested. Cards are appended, as null entries
					// add none; setId replaces ids with the list index.
					addViewInLayout(view, getChildCount(), lp, false);
					view.setId(i);
					view.setOnClickListener(clickitemListener);
				}
			}
		}
		// Images are bound by the list index each card keeps as its id.
		for(int i = getChildCount() - 1; i >= 0; i--) {
			View view = getChildAt(i);
			// Skips any child whose id is not a valid index into mData.
			if(view.getId() < mData.size()) {
				RecommandProduct product = mData.get(view.getId());
				if(view != null && product != null) {
					ImageView imageView = (ImageView)view.findViewById(R.id.iv_single_img);
					if(imageView != null) {
						ImageLoader.getInstance().displayImage(product.thumb, imageView, getDisplayImageOptions());
					}
				}
			}
		}
		// Top card index is the last child; an empty list gives -1, which onTouchEvent treats as
		// nothing to touch.
		mCurrentPosition = getChildCount() - 1;
	}

	/**
	 * Finds each card whose tag equals uuid, shows the normal icon, clears is_like and lowers the
	 * shown count by one without going below zero: "5" becomes "4", and "1" or "0" becomes "0".
	 * Text that does not parse as an int is caught and the count is left as it was.
	 */
	public void cancelLike(String uuid) {
		for(int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if(childView != null) {
				String tag = (String)childView.getTag();
				if(uuid.equals(tag)) {
					LinearLayout ll_like = (LinearLayout)childView.findViewById(R.id.ll_single_item_like);
					ImageView ibtn = (ImageView)childView.findViewById(R.id.iv_single_item_like_icon);
					TextView tv_like_num = (TextView)childView.findViewById(R.id.tv_single_item_like_num);
					if(ibtn != null) {
						ibtn.setImageResource(R.drawable.ic_collect_normal);
						RecommandProduct p = (RecommandProduct)ll_like.getTag();
						if(p != null) {
							p.is_like = false;
							ll_like.setTag(p);
						}
					}
					if(tv_like_num != null) {
						try {
							int like_num = Integer.valueOf(tv_like_num.getText().toString().trim());
							if(like_num > 1) {
								tv_like_num.setText("" + (like_num - 1));
							} else {
								tv_like_num.setText("0");
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Invalidates every child, not only those that matched.
				childView.invalidate();
			}
		}
	}

	/**
	 * Mirror of cancelLike: shows the pressed icon, sets is_like and raises the count, so "4"
	 * becomes "5" and "0" or a negative value becomes "1".
	 */
	public void addLike(String uuid) {
		for(int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			if(childView != null) {
				String tag = (String)childView.getTag();
				if(uuid.equals(tag)) {
					LinearLayout ll_like = (LinearLayout)childView.findViewById(R.id.ll_single_item_like);
					ImageView ibtn = (ImageView)childView.findViewById(R.id.iv_single_item_like_icon);
					TextView tv_like_num = (TextView)childView.findViewById(R.id.tv_single_item_like_num);
					if(ibtn != null) {
						ibtn.setImageResource(R.drawable.ic_collect_pressed);
						RecommandProduct p = (RecommandProduct)ll_like.getTag();
						if(p != null) {
							p.is_like = true;
							ll_like.setTag(p);
						}
					}
					if(tv_like_num != null) {
						try {
							int like_num = Integer.valueOf(tv_like_num.getText().toString().trim());
							if(like_num > 0) {
								tv_like_num.setText("" + (like_num + 1));
							} else {
								tv_like_num.setText("1");
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
				childView.invalidate();
			}
		}
	}

	public ArrayList<RecommandProduct> getData() {
		return this.mData;
	}

	/**
	 * Returns the size part of the spec for all three modes; any other mode value gives 0.
	 */
	private int caculaSize(int measure) {
		int mode = MeasureSpec.getMode(measure);
		int size = 0;
		switch(mode) {
			case MeasureSpec.AT_MOST:
				size = MeasureSpec.getSize(measure);
				break;
			case MeasureSpec.EXACTLY:
				size = MeasureSpec.getSize(measure);
				break;
			case MeasureSpec.UNSPECIFIED:
				size = MeasureSpec.getSize(measure);
				break;
			default:
				break;
		}
		return size;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Watches touches before the cards see them. A down inside the top card starts a
	 * VelocityTracker; each move updates it, and when either axis speed passes 300 px/s the
	 * background cards start their scale animation once and isFliping is set. Returning isFliping
	 * hands the rest of the gesture to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		if(!isLoading) {
			int action = ev.getActionMasked();
			// Downs that touch a screen edge are ignored.
			if(action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
				return result;
			}
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					// A down outside the top card creates no tracker, so later moves are not
					// measured and no fling starts.
					if(isContianXY(ev.getX(), ev.getY())) {
						mFirstX = ev.getX();
						mFirstY = ev.getY();
						mPrimaryX = ev.getX();
						mPrimaryY = ev.getY();
						mVelocity = VelocityTracker.obtain();
						mVelocity.addMovement(ev);
						mPointId = ev.getPointerId(0);
						DLog.i("intercept touch down event : " + ev.getX() + "/" + ev.getY());
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(mVelocity != null) {
						mVelocity.addMovement(ev);
						// Units of 1000 make the velocities pixels per second, the scale of the
						// 300 threshold.
						mVelocity.computeCurrentVelocity(1000);
						mLastY = ev.getY();
						mLastX = ev.getX();
						// VelocityTracker is asked by pointer id, not index.
						DLog.i("intercept touch move event : " + mVelocity.getXVelocity(mPointId) + "/"
								+ mVelocity.getYVelocity(mPointId));
						// a fast enough swipe starts flinging the top card
						if(Math.abs(mVelocity.getXVelocity(mPointId)) > 300.0f
								|| Math.abs(mVelocity.getYVelocity(mPointId)) > 300.0f) {
							if(!isFliping) {
								playScaleAnima();
							}
							isFliping = true;
							// Moves the reference point up to now, so the first drag step in
							// onTouchEvent measures only movement after the fling began.
							mFirstY = mLastY;
							mFirstX = mLastX;
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if(mVelocity != null) {
						mVelocity.clear();
						mVelocity.recycle();
						mVelocity = null;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					solvePointerUp(ev);
					break;
				default:
					break;
			}
		}
		// Returns isFliping even while loading, so a fling already started keeps being
		// intercepted.
		result = isFliping;
		return result;
	}

	/**
	 * When the tracked finger lifts, follows the other of pointer indices 0 and 1 instead, e.g. if
	 * index 0 lifts the pointer at index 1 is used, and clears the tracker so old motion does not
	 * carry over.
	 */
	private void solvePointerUp(MotionEvent event) {
		int pointerIndexLeave = event.getActionIndex();
		int pointerIdLeave = event.getPointerId(pointerIndexLeave);
		if(mPointId == pointerIdLeave) {
			int i = (pointerIndexLeave == 0) ? 1 : 0;
			mPointId = event.getPointerId(i);
			mLastX = event.getX(i);
			mLastY = event.getY(i);
			if(mVelocity != null) {
				mVelocity.clear();
			}
		}
	}

	/**
	 * Handles the gesture once the cards no longer receive it. A down on the top card returns true
	 * to get the rest of the events; moves drag and tilt the card only while isFliping; ACTION_UP
	 * throws or restores the card and ends the fling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// No top card, since an empty stack leaves the index at -1.
		if(mCurrentPosition < 0) {
			return result;
		}
		if(!isLoading) {
			int action = event.getAction() & event.getActionMasked();
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					DLog.i("touch down event : " + event.getX() + "/" + event.getY());
					if(isContianXY((int)event.getX(), (int)event.getY())) {
						mFirstX = event.getX();
						mFirstY = event.getY();
						mPrimaryX = event.getX();
						mPrimaryY = event.getY();
						return true;
					}
					break;
				case MotionEvent.ACTION_MOVE: {
					if(isFliping) {
						// The tracked id is mapped to this event's index, which can change as
						// other fingers go down or up.
						int pointIndex = event.findPointerIndex(mPointId);
						mLastX = event.getX(pointIndex);
						mLastY = event.getY(pointIndex);
						drag();
						setViewRotation();
						// Copied forward so the next step adds only new movement to the
						// translation.
						mFirstY = mLastY;
						mFirstX = mLastX;
					}
				}
					break;
				case MotionEvent.ACTION_UP:
					if(isFliping) {
						// drop throws the card or animates it back; a release without a fling does
						// neither.
						drop();
					}
					isFliping = false;
					if(mVelocity != null) {
						mVelocity.clear();
						mVelocity.recycle();
						mVelocity = null;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					solvePointerUp(event);
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
			}
			result = isFliping;
		}
		return result;
	}

	/**
	 * Tilts the top card by the signed angle the touch moved through around the origin (0, 0).
	 * Example: from (100, 100) to (110, 100), getAngle gives about -2.7 degrees, which is added to
	 * the rotation.
	 */
	private void setViewRotation() {
		Point firstPoint = new Point();
		firstPoint.setX(mFirstX);
		firstPoint.setY(mFirstY);

		Point lastPoint = new Point();
		lastPoint.setX(mLastX);
		lastPoint.setY(mLastY);

		Point origin = new Point();
		origin.setX(0.0f);
		origin.setY(0.0f);

		float angle = getAngle(firstPoint, lastPoint, origin);
		// getAngle gives NaN when either point lies on the origin (0 / 0) or rounding pushes its
		// cosine past 1.
		if(!Float.isNaN(angle)) {
			View cview = getCurrentView();
			if(cview != null) {
				float old_angle = cview.getRotation();
				// keep the card tilt within 45 degrees
				if(Math.abs(old_angle + angle) < 45) {
					cview.setRotation(cview.getRotation() + angle);
				}
			}
		}
	}

	/**
	 * Moves the top card by the distance the finger went since the previous step, so the
	 * translation adds up over the drag.
	 */
	private void drag() {
		View currentView = getCurrentView();
		if(currentView != null) {

			float deltraX = mLastX - mFirstX;
			float deltraY = mLastY - mFirstY;
			currentView.setTranslationY(currentView.getTranslationY() + deltraY);
			currentView.setTranslationX(currentView.getTranslationX() + deltraX);
		}
	}

	private void drop() {
		if(isReadyMove()) {
			moveForgroundView();
		} else {
			resetForgroundView();
		}
	}

	/**
	 * A throw needs more than 100 px of translation on either axis, e.g. translationX -120 with
	 * translationY 30 qualifies.
	 */
	private boolean isReadyMove() {
		View currentView = getCurrentView();
		if(Math.abs(currentView.getTranslationX()) > 100.0F || Math.abs(currentView.getTranslationY()) > 100.0F) return true;
		return false;
	}

	/**
	 * Tests against the top card's layout bounds with strict comparisons; getLeft and the others
	 * leave out translation, so a dragged card is still hit at its home position.
	 */
	private boolean isContianXY(float x, float y) {
		boolean result = false;
		if(getChildCount() > 0) {
			View view = getCurrentView();
			if(view != null) {
				int left = view.getLeft();
				int top = view.getTop();
				int right = view.getRight();
				int bottom = view.getBottom();
				if(left < x && x < right && y > top && bottom > y) result = true;
			}
		}
		return result;
	}

	/**
	 * getChildAt gives null for an index out of range, such as -1 when the stack is empty.
	 */
	private View getCurrentView() {
		return this.getChildAt(mCurrentPosition);
	}

	/**
	 * Places every card in the same rect, centered horizontally at PADDING_TOP. For depth d =
	 * count - i - 1 the inset is d times PADDING_BOTTOM and the scale is (w - 2 * inset) / w.
	 * Example with w 840 and a step of 33: depth 1 gives scale 774 / 840, about 0.921, and
	 * translationX 33 + 33 = 66; the top card gets scale 1 and no shift.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(int i = 0; i < getChildCount(); i++) {
			View childView = getChildAt(i);
			LayoutParams lp = childView.getLayoutParams();
			int width = lp.width;
			int left = (mWidth - mItemWidth) / 2;
			int top = PADDING_TOP;
			childView.layout(left, top, left + width, top + mItemHeight);

			// only the top SHOW_NUM cards are shown, each one further back drawn smaller
			if(SHOW_NUM + i >= getChildCount()) {
				childView.setVisibility(VISIBLE);
				DLog.i("primary padding:" + PADDING_BOTTOM);
				int padding = (getChildCount() - i - 1) * PADDING_BOTTOM;
				DLog.i("padding:" + padding);
				float scale = (float)(mItemWidth - padding * 2) / mItemWidth;
				DLog.i("scale:" + scale);
				ViewHelper.setTranslationX(childView, padding + (mItemWidth * (1.0f - scale)) / 2.0f);
				ViewHelper.setScaleX(childView, scale);
				ViewHelper.setScaleY(childView, scale);
			} else if(SHOW_NUM + i == getChildCount() - 1) {
				childView.setVisibility(VISIBLE);
				DLog.i("primary padding:" + PADDING_BOTTOM);
				int padding = (SHOW_NUM - 1) * PADDING_BOTTOM;
				DLog.i("padding:" + padding);
				float scale = (float)(mItemWidth - padding * 2) / mItemWidth;
				DLog.i("scale:" + scale);
				ViewHelper.setTranslationX(childView, padding + (mItemWidth * (1.0f - scale)) / 2.0f);
				ViewHelper.setScaleX(childView, scale);
				ViewHelper.setScaleY(childView, scale);
			} else {
				// Cards deeper than that are not drawn.
				childView.setVisibility(GONE);
			}
			invalidate();
		}
	}

	/**
	 * Before the top card leaves, each card from the top down to SHOW_NUM levels below it has the
	 * card under it animated to its own translationX and scale over 300 ms. Example with the top
	 * at 5: child 4 takes child 5's values, 3 takes 4's, 2 takes 3's and 1 takes 2's. A top index
	 * of 0 pairs with child -1, which is null, so nothing runs.
	 */
	private void playScaleAnima() {
		View lastView = getCurrentView();
		if(lastView != null) {
			for(int i = mCurrentPosition; i >= (mCurrentPosition > SHOW_NUM ? mCurrentPosition - SHOW_NUM
					: 0); i--) {
				adjustBgScaleView(i);
			}
		}
	}

	/**
	 * Same range as playScaleAnima with the roles swapped: each card is animated to the
	 * translationX and scale that the card under it has when this runs.
	 */
	private void playStrechAnima() {
		View lastView = getCurrentView();
		if(lastView != null) {
			for(int i = mCurrentPosition; i >= (mCurrentPosition > SHOW_NUM ? mCurrentPosition - SHOW_NUM
					: 0); i--) {
				adjustBgStrechView(i);
			}
		}
	}

	private void adjustBgScaleView(final int position) {
		View currentView = getChildAt(position);
		View backgroundView = getChildAt(position - 1);
		if(null != backgroundView && null != currentView) {
			backgroundView.clearAnimation();
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator translationX = ObjectAnimator.ofFloat(backgroundView, "translationX",
					new float[] {
							backgroundView.getTranslationX(), currentView.getTranslationX()});
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(backgroundView, "scaleX",
					new float[] {
							backgroundView.getScaleX(), currentView.getScaleX()});
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(backgroundView, "scaleY",
					new float[] {
							backgroundView.getScaleY(), currentView.getScaleY()});
			set.playTogether(translationX, scaleX, scaleY);
			set.setDuration(300);
			set.setInterpolator(mInterpolator);
			set.start();
		}
	}

	private void adjustBgStrechView(final int position) {
		View currentView = getChildAt(position);
		View backgroundView = getChildAt(position - 1);
		if(null != backgroundView && null != currentView) {
			backgroundView.clearAnimation();
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator translationX = ObjectAnimator.ofFloat(currentView, "translationX",
					new float[] {
							currentView.getTranslationX(), backgroundView.getTranslationX()});
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(currentView, "scaleX",
					new float[] {
							currentView.getScaleX(), backgroundView.getScaleX()});
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(currentView, "scaleY",
					new float[] {
							currentView.getScaleY(), backgroundView.getScaleY()});
			set.playTogether(translationX, scaleX, scaleY);
			set.setDuration(300);
			set.setInterpolator(mInterpolator);
			set.start();
		}
	}

	/**
	 * Throws the top card half a screen width away on each axis, in the direction of the total
	 * move since touch-down; a move of zero counts as negative. cos and sin never exceed 1, so
	 * both divisors are 1.0. Example on a 1080 px wide screen after a drag left and down: the
	 * target is (-540, 540).
	 */
	private void moveForgroundView() {
		View lastView = getCurrentView();
		if(lastView != null) {
			int maxTran = this.getResources().getDisplayMetrics().widthPixels / 2;
			float angle = lastView.getRotation();
			double cos = Math.cos(angle);
			double sin = Math.sin(angle);
			float deltraX = mLastX - mPrimaryX;
			float deltraY = mLastY - mPrimaryY;
			int kx = deltraX > 0 ? 1 : -1;
			int ky = deltraY > 0 ? 1 : -1;
			int translationX = (int)((maxTran / (cos > 1.0 ? cos : 1.0)) * kx);
			int translationY = (int)((maxTran / (sin > 1.0 ? sin : 1.0)) * ky);
			AnimatorSet set = new AnimatorSet();
			final ObjectAnimator AnimtY = ObjectAnimator.ofFloat(lastView, "translationY",
					new float[] {
							lastView.getTranslationY(), translationY});
			final ObjectAnimator AnimtX = ObjectAnimator.ofFloat(lastView, "translationX",
					new float[] {
							lastView.getTranslationX(), translationX});
			set.playTogether(AnimtX, AnimtY);
			set.setDuration(300);
			set.setInterpolator(mInterpolator);
			set.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {
					// Lowered as soon as the throw starts, so a new touch already targets the card
					// below.
					mCurrentPosition--;
				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					final int index = getChildCount() - 1;
					// Removes the last child, the thrown card as long as no child was added
					// meanwhile.
					removeViewAt(index);
					// last card thrown away, ask for more
					if(index == 0) {
						startLoading();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}
			});
			set.start();
		}
	}

	/**
	 * Animates the top card back to zero translation and rotation over 300 ms, then runs
	 * playStrechAnima on the stack.
	 */
	private void resetForgroundView() {
		View lastView = getCurrentView();
		if(lastView != null) {
			AnimatorSet set = new AnimatorSet();
			final ObjectAnimator AnimtY = ObjectAnimator.ofFloat(lastView, "translationY",
					new float[] {
							lastView.getTranslationY(), 0.0f});
			final ObjectAnimator AnimtX = ObjectAnimator.ofFloat(lastView, "translationX",
					new float[] {
							lastView.getTranslationX(), 0.0f});
			final ObjectAnimator rotation = ObjectAnimator.ofFloat(lastView, "rotation",
					new float[] {
							lastView.getRotation(), 0.0f});
			set.playTogether(rotation, AnimtX, AnimtY);
			set.setDuration(300);
			set.setInterpolator(mInterpolator);
			set.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					playStrechAnima();
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}
			});
			set.start();
		}
	}

	// signed angle in degrees from pt1 to pt2 around pt0
	public float getAngle(Point pt1, Point pt2, Point pt0) {
		double ma_x = pt1.getX() - pt0.getX();
		double ma_y = pt1.getY() - pt0.getY();
		double mb_x = pt2.getX() - pt0.getX();
		double mb_y = pt2.getY() - pt0.getY();
		double k = (ma_x * mb_y - mb_x * ma_y);
		// k keeps only the sign of the cross product, positive for a counterclockwise turn;
		// collinear vectors give 1.
		k = k != 0 ? (k / Math.sqrt(k * k)) : 1.0;
		double v1 = ma_x * mb_x + ma_y * mb_y;
		double ma_val = Math.sqrt(ma_x * ma_x + ma_y * ma_y);
		double mb_val = Math.sqrt(mb_x * mb_x + mb_y * mb_y);
		double cosM = v1 / (ma_val * mb_val);
		return (float)(Math.acos(cosM) * 180 / Math.PI * k);
	}

	/**
	 * Removes every card and fades and scales the loading view in over 500 ms. isLoading is set
	 * and onLoad called only when that ends, so touches are still handled during the fade-in.
	 */
	public void startLoading() {
		try {
			removeAllViews();
			// addView requests layout, so onLayout places the loading view as the only, unscaled
			// child.
			addView(mLoadView);
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mLoadView, "alpha", new float[] {
					0.0f, 1.0f});
			ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mLoadView, "scaleX", new float[] {
					0.0f, 1.0f});
			ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mLoadView, "scaleY", new float[] {
					0.0f, 1.0f});

			set.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
			set.setDuration(500);
			set.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					isLoading = true;
					if(mListener != null) {
						mListener.onLoad();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}
			});
			set.start();
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fades the loading view out over 500 ms; when that ends it clears isLoading, removes all
	 * children, builds the cards from mData and calls onComplete, so the host sees the new cards
	 * before onComplete.
	 */
	public void stopLoading() {
		try {
			AnimatorSet set = new AnimatorSet();
			ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mLoadView, "alpha", new float[] {
					1.0f, 0.0f});
			ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mLoadView, "scaleX", new float[] {
					1.0f, 0.0f});
			ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mLoadView, "scaleY", new float[] {
					1.0f, 0.0f});

			set.playTogether(alphaAnim, scaleXAnim, scaleYAnim);
			set.setDuration(500);
			set.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animator) {

				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}

				@Override
				public void onAnimationEnd(Animator animator) {
					isLoading = false;
					removeAllViews();
					setViewItems();
					if(mListener != null) {
						mListener.onComplete();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {

				}
			});
			set.start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds new options on each call: memory and disk caching, EXIF orientation applied, RGB_565
	 * at two bytes per pixel without alpha, and decoding downsampled by an integer factor.
	 */
	private DisplayImageOptions getDisplayImageOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		return builder.build();
	}

	/**
	 * Host callbacks: onLike and unLike come from a like tap with the icon view, onClick with a
	 * card's uuid, onLoad once the loading view is fully shown, and onComplete after new cards are
	 * built.
	 */
	public interface onCallBack {

		public void onLike(View view, String uuid);

		public void unLike(View view, String uuid);

		public void onClick(String uuid);

		public void onLoad();

		public void onComplete();
	}

	/**
	 * Ignores taps during a fling. It plays the icon animation and reports a like or unlike from
	 * the current is_like, but changes neither the flag nor the count; addLike and cancelLike do
	 * that.
	 */
	View.OnClickListener clickLikeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(!isFliping) {
				ImageView imageView = (ImageView)v.findViewById(R.id.iv_single_item_like_icon);
				playLikeAnim(imageView);
				RecommandProduct product = (RecommandProduct)v.getTag();
				if(product != null) {
					DLog.i("product like : " + product.uuid);
					if(mListener != null) {
						if(product.is_like) {
							mListener.unLike(imageView, product.uuid);
						} else {
							mListener.onLike(imageView, product.uuid);
						}
					}
				}
			}
		}
	};

	/**
	 * Sends the card's uuid tag as a string; a card with a null tag would be reported as "null".
	 */
	View.OnClickListener clickitemListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(!isFliping) {
				if(mListener != null) {
					mListener.onClick("" + v.getTag());
				}
			}
		}
	};

	/**
	 * set1 grows the icon from 0 to 1.1 over 800 ms while alpha falls to 0.8, and set2, with a 200
	 * ms duration, is started when set1 ends.
	 */
	private void playLikeAnim(View view) {
		AnimatorSet set1 = new AnimatorSet();
		final ObjectAnimator scaleX1Anim = ObjectAnimator.ofFloat(view, "scaleX", new float[] {
				0.0f, 1.1f});
		final ObjectAnimator scaleY1Anim = ObjectAnimator.ofFloat(view, "scaleY", new float[] {
				0.0f, 1.1f});
		final ObjectAnimator aplah1Anim = ObjectAnimator.ofFloat(view, "alpha", new float[] {
				1.0f, 0.8f});
		set1.setDuration(800);

		final AnimatorSet set2 = new AnimatorSet();
		ObjectAnimator scaleX2Anim = ObjectAnimator.ofFloat(view, "scaleX", new float[] {
				1.1f, 1.0f});
		ObjectAnimator scaleY2Anim = ObjectAnimator.ofFloat(view, "scaleY", new float[] {
				1.1f, 1.0f});
		ObjectAnimator aplah2Anim = ObjectAnimator.ofFloat(view, "alpha", new float[] {
				0.8f, 1.0f});

		set2.setDuration(200);

		set1.playTogether(scaleX1Anim, scaleY1Anim, aplah1Anim);

		set1.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				set2.start();
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}
		});
		set1.start();
	}
}
