/*
 * Draws a black centre circle and three faint rings, then places FancyView children for a
 * FancyPoint list on two rings around the centre. Sizes come from onMeasure: mMinRadius is a
 * quarter of the smaller half-side, inner items sit at twice it and outer items at three times it.
 * addItem puts the first half of the list, rounded up, at jittered angles on the inner ring and
 * each remaining item between two neighbouring inner items, with random size and colour, and
 * writes angle, position and radius back into each FancyPoint. A tap plays the open animation if
 * there are no children, otherwise the close animation, which reopens; opening ends by posting
 * message 0, so each tap rebuilds the items with a new random layout.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.lannedor.flygift.widget.index.FancyView;

import com.lannedor.tools.DLog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Random;

/**
 * 一分钟选择结果显示层,带动画效果哦
 * ClassName: FancyChoiceViewGroup
 */
public class FancyChoiceViewGroup extends ViewGroup {

	private Paint mCenterPaint = null;
	private Paint mBGPaint = null;
	private Paint mItemPaint = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mMaxRadius = 0;
	private int mMinRadius = 0;
	/**
	 * Scales the ring radii and the ring alpha; it stays 1.0 in the code shown.
	 */
	private float animationOffest = 1.0f;
	private boolean isPlayAnimation = false;
	private static final int RADIUS_NUM = 4;
	/**
	 * Item radius as a fraction of mMinRadius; with more than 8 items nextInt(3) only reaches the
	 * first three, so 0.64 is never picked.
	 */
	private float[] mItemOffest = { 0.36f, 0.44f, 0.52f, 0.64f };
	private ArrayList<FancyPoint> mData = null;
	/**
	 * Base text size, scaled by the chosen fraction, e.g. 80 × 0.44 = 35.2.
	 */
	private float mTextSize = 80.0f;
	
	/**
	 * Runs addItem on the looper of the constructing thread once the open animation ends, or once
	 * the first measure gives the items their radius.
	 */
	Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				addItem();
				break;

			default:
				break;
			}
		};
	};

	public FancyChoiceViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
		setWillNotDraw(false);
	}

	public FancyChoiceViewGroup(Context context) {
		this(context, null);
	}

	public FancyChoiceViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childView = getChildAt(i);
			if (childView instanceof FancyView) {
				FancyView fv = (FancyView) childView;
				// Each FancyView gets a square of side 2 × radius centred on its point in the
				// parent; other child types are not laid out.
				int left = (int) (fv.getInParentX() - fv.getRadius());
				int top = (int) (fv.getInParentY() - fv.getRadius());
				int right = (int) (fv.getInParentX() + fv.getRadius());
				int bottom = (int) (fv.getInParentY() + fv.getRadius());
				childView.layout(left, top, right, bottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = getMeasureSize(widthMeasureSpec);
		mHeight = getMeasureSize(heightMeasureSpec);
		caculatorCircle();
		// The measured size is the spec size for AT_MOST and EXACTLY and 300 for UNSPECIFIED,
		// replacing what super measured.
		setMeasuredDimension(mWidth, mHeight);
	}

	/**
	 * 初始化画笔都
	 */
	private void initPaint() {
		DLog.i("initPaint");
		mCenterPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		mCenterPaint.setAntiAlias(true);
		mCenterPaint.setDither(true);
		mCenterPaint.setStyle(Paint.Style.FILL);
		mCenterPaint.setStrokeJoin(Paint.Join.ROUND);
		mCenterPaint.setStrokeCap(Paint.Cap.ROUND);
		mCenterPaint.setColor(Color.BLACK);

		mBGPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		mBGPaint.setAntiAlias(true);
		mBGPaint.setDither(true);
		mBGPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mBGPaint.setStrokeJoin(Paint.Join.ROUND);
		mBGPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * 根据模式获取长度方法
	 */
	private int getMeasureSize(int measureSpec) {
		int result = 300;
		int mode = MeasureSpec.getMode(measureSpec);
		result = MeasureSpec.getSize(measureSpec);
		switch (mode) {
		case MeasureSpec.AT_MOST:
			break;
		case MeasureSpec.EXACTLY:
			break;
		case MeasureSpec.UNSPECIFIED:
			result = 300;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * 计算圆圈大小
	 */
	private void caculatorCircle() {
		// E.g. 600 × 800 gives mMaxRadius 300 and mMinRadius 75: rings at 75, 150 and 225, inner
		// items at 150 and outer items at 225.
		mMaxRadius = Math.min(mWidth / 2, mHeight / 2);
		if (mMaxRadius > 0) {
			// Items set before the first measure were placed with a zero radius: place them again.
			if (mMinRadius == 0 && mMaxRadius / RADIUS_NUM > 0 && mData != null) {
				// Posting, instead of calling addItem here, adds the children after the current
				// measure pass ends.
				mHandler.sendEmptyMessage(0);
			}
			mMinRadius = mMaxRadius / RADIUS_NUM;
			invalidate();
		}
		DLog.i("maxRadius = " + mMaxRadius + " minRadius = " + mMinRadius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// On API 11 and up, a canvas without hardware acceleration switches this view to a
		// hardware layer.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			if(!canvas.isHardwareAccelerated()){
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
		
		// The centre is drawn first, so the translucent rings paint over it.
		drawCenterCircle(canvas);
		drawBackgroundCircle(canvas);
	}

	/**
	 * 绘制中间圆圈
	 * 
	 * @param canvas
	 */
	private void drawCenterCircle(Canvas canvas) {
		DLog.i("drawCenterCircle");
		// Filled at 0.7 × mMinRadius, then outlined at the same radius with a 4 px stroke in a
		// second colour.
		canvas.drawCircle(mWidth / 2, mHeight / 2, mMinRadius * 0.7f,
				mCenterPaint);
		Paint p = new Paint(mCenterPaint);
		p.setColor(Color.rgb(0x4C, 0x97, 0xFF));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(4.0f);
		canvas.drawCircle(mWidth / 2, mHeight / 2, mMinRadius * 0.7f, p);
	}

	/**
	 * 绘制背景圈
	 * 
	 * @param canvas
	 */
	private void drawBackgroundCircle(Canvas canvas) {
		DLog.i("drawBackgroundCircle");
		float radius = mMinRadius * animationOffest;
		drawBG(canvas, radius);
		radius = mMinRadius * animationOffest * 2;
		drawBG(canvas, radius);
		radius = mMinRadius * animationOffest * 3;
		drawBG(canvas, radius);
	}

	private void drawBG(Canvas canvas, float radius) {
		// Each ring fades from transparent at the centre to faint white at its edge, then gets a
		// half-alpha white outline.
		mBGPaint.setAlpha((int) (255 * animationOffest));
		RadialGradient rg = new RadialGradient(mWidth / 2, mHeight / 2, radius,
				0, Color.argb(20, 255, 255, 255), Shader.TileMode.CLAMP);
		mBGPaint.setShader(rg);
		canvas.drawCircle(mWidth / 2, mHeight / 2, radius, mBGPaint);
		Paint p = new Paint(mBGPaint);
		p.setColor(Color.argb(125, 255, 255, 255));
		p.setShader(null);
		p.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(mWidth / 2, mHeight / 2, radius, p);
	}

	/**
	 * Angles are in degrees from the positive x axis; screen y grows downward, so e.g. 90 gives
	 * the point straight below the centre.
	 */
	private float getXByAngle(float radius, int angle) {
		return (float) (mWidth / 2 + radius
				* Math.cos(angle * Math.PI / 180.0));
	}

	private float getYByAngle(float radius, int angle) {
		return (float) (mHeight / 2 + radius
				* Math.sin(angle * Math.PI / 180.0));
	}

	private void addItem() {
		if (mData != null) {
			removeAllViews();
			// Inner-ring count is half the size rounded up, e.g. 7 items give 3 + 1 = 4 inner and
			// 3 outer.
			int num = mData.size() / 2;
			num += mData.size() % 2;
			// 计算间隔
			int angle = 0;
			if (mData != null) {
				for (int i = 0; i < (mData.size() > num ? num : mData.size()); i++) {
					FancyPoint fancyP = mData.get(i);
					// Each index draws its own jitter (0–9 for up to 8 items, else 0–4) and scales
					// the truncated step by i, e.g. num 4 with jitter 3 gives 87 × i, so gaps are
					// uneven.
					angle = (int) (360f / num - new Random().nextInt(mData
							.size() <= 8 ? 10 : 5)) * i;
					DLog.i("i = " + i + " angle = " + angle);
					float x = getXByAngle(mMinRadius * 2, angle);
					float y = getYByAngle(mMinRadius * 2, angle);
					float offest = mItemOffest[new Random().nextInt(mData
							.size() <= 8 ? 4 : 3)];
					float radius = mMinRadius * offest;
					// nextInt(255) gives 0–254 for each channel.
					int color = Color.rgb(new Random().nextInt(255),
							new Random().nextInt(255), new Random()
									.nextInt(255));
					FancyView view = new FancyView(getContext(), radius, color,
							x, y, fancyP.content);
					view.setTextSize(mTextSize * offest);
					addView(view);
					view.inAnim();
					fancyP.angle = angle;
					fancyP.x = x;
					fancyP.y = y;
					fancyP.radius = mMinRadius * offest;
					// The same FancyPoint is changed in place, so the caller's list holds the
					// computed angle, position and radius.
					mData.set(i, fancyP);
				}
			}
			// 第二圈
			if (mData.size() > num) {
				for (int i = num; i < mData.size(); i++) {
					FancyPoint fancyP = mData.get(i);
					// Outer item i sits between inner items i % num and the next one, wrapping to
					// 0, e.g. num 4 and i 5 use inner items 1 and 2.
					int angle1 = mData.get(i % num).angle;
					int angle2 = mData.get(i % num + 1 == num ? 0 : i % num + 1).angle;
					// 取相邻两个内圈元素角度的中间值
					angle = (angle1 + angle2) / 2;
					DLog.i("i = " + i + " angle = " + angle);
					// 最后一个与第一个之间，转到反方向
					if (i % num + 1 == num) {
						// Averaging the last and first angles lands on the far side, e.g. (261 +
						// 0) / 2 = 130, and adding 180 gives 310, between 261 and 360; with num 1
						// both angles are 0, giving 180.
						angle += 180;
					}
					float x = getXByAngle(mMinRadius * 3, angle);
					float y = getYByAngle(mMinRadius * 3, angle);
					float offest = mItemOffest[new Random().nextInt(mData
							.size() <= 8 ? 4 : 3)];
					float radius = mMinRadius * offest;
					int color = Color.rgb(new Random().nextInt(255),
							new Random().nextInt(255), new Random()
									.nextInt(255));
					FancyView view = new FancyView(getContext(), radius, color,
							x, y, fancyP.content);
					view.setTextSize(mTextSize * offest);
					addView(view);
					view.inAnim();
					fancyP.angle = angle;
					fancyP.x = x;
					fancyP.y = y;
					fancyP.radius = mMinRadius * offest;
					mData.set(i, fancyP);
				}
			}
		}
	}

	public void playOpenAnimation() {
		// The group scales in empty; items come back only after both animation stages end.
		removeAllViews();
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator a1 = ObjectAnimator.ofFloat(this, "scaleX", 0, 1.1f);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(this, "scaleY", 0, 1.1f);
		ObjectAnimator a3 = ObjectAnimator.ofFloat(this, "alpha", 0, 1);
		set.playTogether(a1, a2, a3);
		// Scales 0 → 1.1 while fading in over 400 ms, then the end listener settles 1.1 → 1.0 over
		// 200 ms before posting message 0.
		set.setDuration(400).start();
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

				AnimatorSet set = new AnimatorSet();
				ObjectAnimator a1 = ObjectAnimator.ofFloat(
						FancyChoiceViewGroup.this, "scaleX", 1.1f, 1.0f);
				ObjectAnimator a2 = ObjectAnimator.ofFloat(
						FancyChoiceViewGroup.this, "scaleY", 1.1f, 1.0f);
				set.playTogether(a1, a2);
				set.setDuration(200).start();
				set.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						mHandler.sendEmptyMessage(0);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}
				});

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
	}

	private void playCloseAnimation() {
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator a1 = ObjectAnimator.ofFloat(this, "scaleX", 1, 0f);
		ObjectAnimator a2 = ObjectAnimator.ofFloat(this, "scaleY", 1, 0f);
		ObjectAnimator a3 = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
		set.playTogether(a1, a2, a3);
		set.setDuration(400).start();
		set.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Closing always reopens, so tapping a filled view rebuilds it with new random
				// positions, sizes and colours.
				playOpenAnimation();
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}
		});
	}

	public void setData(ArrayList<FancyPoint> list) {
		mData = list;
		// Items are placed at once using the current mMinRadius, which is 0 before the first
		// measure; that measure then places them again.
		addItem();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (getChildCount() == 0) {
				playOpenAnimation();
			} else {
				playCloseAnimation();
			}
			break;
		}
		// Returning true for every event, ACTION_DOWN included, is what lets the later ACTION_UP
		// reach this view.
		return true;
	}
}
