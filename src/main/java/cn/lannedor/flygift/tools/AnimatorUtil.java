package cn.lannedor.flygift.tools;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Scale animators on a view's scaleX / scaleY; the caller sets duration and plays them.
 */
public class AnimatorUtil {

	public static ValueAnimator getScaleX(View view, float from, float to) {
		return ObjectAnimator.ofFloat(view, "scaleX", from, to);
	}

	public static ValueAnimator getScaleY(View view, float from, float to) {
		return ObjectAnimator.ofFloat(view, "scaleY", from, to);
	}
}
