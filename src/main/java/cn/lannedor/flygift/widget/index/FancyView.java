/*
 * Draws a filled circle of the given radius and colour, with white text centred on it, and sizes
 * itself to exactly the circle's diameter. inAnim and outAnim scale and fade the whole view in or
 * out over a randomly chosen length. The x and y given to the constructor are only stored and
 * returned by getInParentX and getInParentY; nothing here positions the view with them.
 */
package cn.lannedor.flygift.widget.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Random;

public class FancyView extends View {

	private float mRadius = 0;
	private int mColor = 0xffffffff;
	private Paint mPaint = null;
	
	private float mCircleX = 0;
	private float mCircleY = 0;

	
	private float mTextSize = 0;
	
	private CharSequence mText = null;

	public FancyView(Context context, float r, int c, float x, float y,CharSequence text) {
		super(context);
		mRadius = r;
		mCircleX = x;
		mCircleY = y;
		mColor = c;
		mText = text;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Ignores the parent's constraints and truncates to int, so a radius of 30.5 gives a 61 by
		// 61 view.
		setMeasuredDimension((int)( mRadius*2), (int)(mRadius*2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The background must draw first, because drawText copies mPaint, and mPaint is only
		// created inside drawBackground.
		drawBackground(canvas);
		drawText(canvas);
	}

	private void drawBackground(Canvas canvas) {
		if(mPaint==null){
			mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setColor(mColor);
		}
		// Drawn at the view's centre; with the size set in onMeasure, the circle touches all four
		// edges.
		canvas.drawCircle(getWidth()/2.0f, getHeight()/2.0f, mRadius, mPaint);
	}
	private void drawText(Canvas canva) {
		Paint paint = new Paint(mPaint);
		Rect rect = new Rect();
		paint.setTextSize(mTextSize);
		paint.setColor(0xffffffff);
		paint.getTextBounds(mText.toString(), 0, mText.length(), rect);
		// Integer halves place the text baseline: a 100 by 100 view with bounds of 40 by 20
		// translates to (30, 60), which centres the glyph box. mTextSize stays 0 until setTextSize
		// is called.
		canva.translate(getWidth()/2-rect.width()/2, getHeight()/2+rect.height()/2);
		canva.drawText(mText.toString(), 0, 0, paint);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		inAnim();
	}
	public void inAnim() {
		AnimatorSet set = new AnimatorSet();
				set.playTogether(
				ObjectAnimator.ofFloat(this, "scaleX", new float[]{0,1}),
				ObjectAnimator.ofFloat(this, "scaleY", new float[]{0,1}),
				ObjectAnimator.ofFloat(this, "alpha", new float[]{0,1})
				);
		// nextInt(3) yields 0, 1 or 2, so the duration is 500, 1000 or 1500 ms.
		set.setDuration(new Random().nextInt(3) * 500 + 500).start();
	}
	/**
	 * Mirrors inAnim and ends at scale 0 and alpha 0; the view stays attached but can no longer be
	 * seen.
	 */
	public void outAnim(){
		AnimatorSet set = new AnimatorSet();
		set.playTogether(
				ObjectAnimator.ofFloat(this, "scaleX", new float[]{1,0}),
				ObjectAnimator.ofFloat(this, "scaleY", new float[]{1,0}),
				ObjectAnimator.ofFloat(this, "alpha", new float[]{1,0})
				);
		 set.setDuration(new Random().nextInt(3) * 500 + 500).start();
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}
	public float getInParentX(){
		return mCircleX;
	}
	public float getInParentY(){
		return mCircleY;
	}
	
	public float getRadius(){
		return mRadius;
	}

	
}
