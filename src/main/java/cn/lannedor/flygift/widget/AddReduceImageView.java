/*
 * Image button that pulses when pressed. On each ACTION_DOWN it grows to 1.5 times its size and
 * shrinks back, then passes the event to ImageView so normal click handling still runs.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.lannedor.flygift.tools.AnimatorUtil;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 加减按钮图标
 */
public class AddReduceImageView extends ImageView {

    private static final long ANIMA_TIME=500;

    private OnClickListener mListener=null;

    public AddReduceImageView(Context context) {
        super(context);
    }

    public AddReduceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddReduceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press starts the pulse; move and up events go straight to the default handling.
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            playClickAnima();
        }
        return super.onTouchEvent(event);
    }

    private void playClickAnima() {
        AnimatorSet animatorSet=new AnimatorSet();
        // The set's duration applies to each child animator, so the grow and shrink phases each
        // take 500 ms, about one second in all.
        animatorSet.setDuration(ANIMA_TIME);
        ValueAnimator scaleXenlarge= AnimatorUtil.getScaleX(this,1.f,1.5f);
        ValueAnimator scaleYenlarge=AnimatorUtil.getScaleY(this,1.f,1.5f);

        ValueAnimator scaleXshrink= AnimatorUtil.getScaleX(this,1.5f,1.f);
        ValueAnimator scaleYshrink=AnimatorUtil.getScaleY(this,1.5f,1.f);
        animatorSet.play(scaleXenlarge).with(scaleYenlarge);
        // Chaining orders the phases: X and Y grow together, and once the X growth ends, X and Y
        // shrink together from 1.5 back to 1.
        animatorSet.play(scaleXshrink).after(scaleXenlarge);
        animatorSet.play(scaleXshrink).with(scaleYshrink);

        animatorSet.start();
    }
}
