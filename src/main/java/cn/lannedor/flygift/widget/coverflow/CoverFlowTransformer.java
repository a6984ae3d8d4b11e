package cn.lannedor.flygift.widget.coverflow;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Cover flow pages: the centred page is full size, its neighbours shrink, turn away about the
 * vertical axis and are pulled in towards the centre so they overlap it slightly.
 */
public class CoverFlowTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.8f;
	private static final float MAX_ROTATION = 30f;
	private static final float OVERLAP = 0.15f;

	private final float mCameraDistance;

	public CoverFlowTransformer(Context context, AttributeSet attrs) {
		// keeps the rotated pages from looking stretched on dense screens
		mCameraDistance = 8000 * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void transformPage(View page, float position) {
		float clamped = Math.max(-1f, Math.min(1f, position));
		float scale = 1f - (1f - MIN_SCALE) * Math.abs(clamped);
		page.setCameraDistance(mCameraDistance);
		page.setPivotX(clamped < 0 ? page.getWidth() : 0);
		page.setPivotY(page.getHeight() / 2f);
		page.setScaleX(scale);
		page.setScaleY(scale);
		page.setRotationY(-MAX_ROTATION * clamped);
		page.setTranslationX(-page.getWidth() * OVERLAP * clamped);
	}
}
