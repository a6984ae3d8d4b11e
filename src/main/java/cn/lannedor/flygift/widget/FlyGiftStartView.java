/*
 * Plays a one-time, three-step intro over a guide layout, then reveals an open button that
 * dismisses the guide. The constructor loads every guide image and makes each one fully
 * transparent, so nothing shows until play() starts step one. Each step's end listener starts the
 * next step. The last step fades in the button and attaches its click handler. Clicking the button
 * hides this view, forwards the click to the listener stored by setOnClickListener, and writes the
 * "FIRST_FLYGIFT" preference.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.obnenor.fans.mall.R;

import com.lannedor.tools.JPrefence;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FlyGiftStartView extends FrameLayout {

    /**
     * Each group holds one view per step, and step N animates only the views numbered N.
     */
    private ImageView iv_title_1, iv_title_2, iv_title_3;
    private ImageView iv_img_1, iv_img_2, iv_img_3;
    private ImageView iv_intro_1, iv_intro_2, iv_intro_3;
    private ImageView iv_line_1, iv_line_2, iv_line_3;
    /**
     * Root of the inflated guide layout, added as this frame's only child.
     */
    private View mView = null;
    private Button btn_open;
    /**
     * Set by the first play() call and never cleared, so the sequence runs at most once per
     * instance.
     */
    private boolean isShow = false;

    /**
     * The other two constructors delegate here, so the guide layout is inflated once whichever
     * constructor the framework uses.
     */
    public FlyGiftStartView(Context context, AttributeSet attrs, int defStyleAttr) {
	super(context, attrs, defStyleAttr);
	initView();
    }

    public FlyGiftStartView(Context context) {
	this(context, null);
    }

    public FlyGiftStartView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    /**
     * The layout is inflated with a null parent, so the root's own layout_ attributes are dropped
     * and addView gives it FrameLayout's default match_parent size. Images are requested and
     * alphas zeroed before the view is attached.
     */
    private void initView() {
	mView = LayoutInflater.from(getContext()).inflate(R.layout.layout_flygift_guide, null);
	iv_img_1 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_1_img);
	iv_img_2 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_2_img);
	iv_img_3 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_3_img);

	iv_title_1 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_1_intro);
	iv_title_2 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_2_intro);
	iv_title_3 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_3_intro);

	iv_intro_1 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_1_intro2);
	iv_intro_2 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_2_intro2);
	iv_intro_3 = (ImageView) mView.findViewById(R.id.iv_flygift_guide_3_intro2);

	iv_line_1 = (ImageView) mView.findViewById(R.id.v_flygift_guide_line1);
	iv_line_2 = (ImageView) mView.findViewById(R.id.v_flygift_guide_line2);
	iv_line_3 = (ImageView) mView.findViewById(R.id.v_flygift_guide_line3);
	// The button gets no click listener until step three finishes, so taps before then do nothing.
	btn_open = (Button) mView.findViewById(R.id.btn_flygift_guide_open);

	setImage();
	resetAnima();

	addView(mView);
    }

    public void setImage() {
	ImageLoader.getInstance().displayImage("drawable://2130837685", iv_img_1);
	ImageLoader.getInstance().displayImage("drawable://2130837686", iv_img_2);
	ImageLoader.getInstance().displayImage("drawable://2130837687", iv_img_3);

	ImageLoader.getInstance().displayImage("drawable://2130837693", iv_title_1);
	ImageLoader.getInstance().displayImage("drawable://2130837695", iv_title_2);
	ImageLoader.getInstance().displayImage("drawable://2130837697", iv_title_3);

	ImageLoader.getInstance().displayImage("drawable://2130837688", iv_line_1);
	ImageLoader.getInstance().displayImage("drawable://2130837689", iv_line_2);
	ImageLoader.getInstance().displayImage("drawable://2130837690", iv_line_3);

	ImageLoader.getInstance().displayImage("drawable://2130837694", iv_intro_1);
	ImageLoader.getInstance().displayImage("drawable://2130837696", iv_intro_2);
	ImageLoader.getInstance().displayImage("drawable://2130837698", iv_intro_3);
    }

    /**
     * Only alpha is set here. Zero is the value every step animator fades from, so each view stays
     * hidden until its own step reaches it.
     */
    private void resetAnima() {
	ViewHelper.setAlpha(iv_img_1, 0.0f);
	ViewHelper.setAlpha(iv_img_2, 0.0f);
	ViewHelper.setAlpha(iv_img_3, 0.0f);

	ViewHelper.setAlpha(iv_title_1, 0.0f);
	ViewHelper.setAlpha(iv_title_2, 0.0f);
	ViewHelper.setAlpha(iv_title_3, 0.0f);

	ViewHelper.setAlpha(iv_intro_1, 0.0f);
	ViewHelper.setAlpha(iv_intro_2, 0.0f);
	ViewHelper.setAlpha(iv_intro_3, 0.0f);

	ViewHelper.setAlpha(iv_line_1, 0.0f);
	ViewHelper.setAlpha(iv_line_2, 0.0f);
	ViewHelper.setAlpha(iv_line_3, 0.0f);

	ViewHelper.setAlpha(btn_open, 0.0f);
    }

    private void playStepOneAnima() {
	AnimatorSet imgSet = new AnimatorSet();
	AnimatorSet imgSet2 = new AnimatorSet();
	ObjectAnimator imgScaleX = ObjectAnimator.ofFloat(iv_img_1, "scaleX", 0.0f, 1.02f);
	ObjectAnimator imgScaleY = ObjectAnimator.ofFloat(iv_img_1, "scaleY", 0.0f, 1.02f);
	ObjectAnimator imgAlpha = ObjectAnimator.ofFloat(iv_img_1, "alpha", 0.0f, 1.0f);
	imgScaleX.setDuration(300);
	imgScaleY.setDuration(300);
	imgAlpha.setDuration(300);

	ObjectAnimator imgScaleX2 = ObjectAnimator.ofFloat(iv_img_1, "scaleX", 1.02f, 1.0f);
	ObjectAnimator imgScaleY2 = ObjectAnimator.ofFloat(iv_img_1, "scaleY", 1.02f, 1.0f);

	AnimatorSet titleSet = new AnimatorSet();
	// Starts 100 px right of its laid-out position. Step two mirrors this with -100 so its title
	// enters from the left, and step three uses 100 again.
	ObjectAnimator titleTranslationX = ObjectAnimator.ofFloat(iv_title_1, "translationX", 100.0f, 0.0f);
	ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(iv_title_1, "alpha", 0.0f, 1.0f);
	titleSet.setDuration(500);

	AnimatorSet lineSet = new AnimatorSet();
	ObjectAnimator lineAlpha = ObjectAnimator.ofFloat(iv_line_1, "alpha", 0.0f, 1.0f);
	lineSet.play(lineAlpha);
	lineSet.setDuration(500);

	AnimatorSet introSet = new AnimatorSet();
	ObjectAnimator introAlpha = ObjectAnimator.ofFloat(iv_intro_1, "alpha", 0.0f, 1.0f);
	introAlpha.setDuration(500);
	// The line fade is introSet's follow-on, so it begins only after intro 1 is fully visible.
	introSet.play(introAlpha).before(lineAlpha);

	titleSet.play(titleTranslationX).with(titleAlpha).before(introSet);

	imgSet2.play(imgScaleX2).with(imgScaleY2).before(titleSet);
	imgSet2.setDuration(300);

	// imgSet is the root of the chain and the only set started. Its end listener fires after every
	// nested stage has finished, which is what makes step two wait for step one to complete.
	imgSet.play(imgScaleX).with(imgScaleY).with(imgAlpha).before(imgSet2);
	imgSet.addListener(new AnimatorListenerAdapter() {
	    @Override
	    public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		playStepTwoAnima();
	    }
	});
	imgSet.start();
    }

    /**
     * Same chain as step one, applied to the second set of views, except the title slides in from
     * the left (translationX -100 to 0). Its end starts step three.
     */
    private void playStepTwoAnima() {
	AnimatorSet imgSet = new AnimatorSet();
	AnimatorSet imgSet2 = new AnimatorSet();
	ObjectAnimator imgScaleX = ObjectAnimator.ofFloat(iv_img_2, "scaleX", 0.0f, 1.02f);
	ObjectAnimator imgScaleY = ObjectAnimator.ofFloat(iv_img_2, "scaleY", 0.0f, 1.02f);
	ObjectAnimator imgAlpha = ObjectAnimator.ofFloat(iv_img_2, "alpha", 0.0f, 1.0f);
	imgScaleX.setDuration(300);
	imgScaleY.setDuration(300);
	imgAlpha.setDuration(300);

	ObjectAnimator imgScaleX2 = ObjectAnimator.ofFloat(iv_img_2, "scaleX", 1.02f, 1.0f);
	ObjectAnimator imgScaleY2 = ObjectAnimator.ofFloat(iv_img_2, "scaleY", 1.02f, 1.0f);

	AnimatorSet titleSet = new AnimatorSet();
	ObjectAnimator titleTranslationX = ObjectAnimator.ofFloat(iv_title_2, "translationX", -100.0f, 0.0f);
	ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(iv_title_2, "alpha", 0.0f, 1.0f);
	titleSet.setDuration(500);

	AnimatorSet lineSet = new AnimatorSet();
	ObjectAnimator lineAlpha = ObjectAnimator.ofFloat(iv_line_2, "alpha", 0.0f, 1.0f);
	lineSet.play(lineAlpha);
	lineSet.setDuration(500);

	AnimatorSet introSet = new AnimatorSet();
	ObjectAnimator introAlpha = ObjectAnimator.ofFloat(iv_intro_2, "alpha", 0.0f, 1.0f);
	introAlpha.setDuration(500);
	introSet.play(introAlpha).before(lineAlpha);

	titleSet.play(titleTranslationX).with(titleAlpha).before(introSet);

	imgSet2.play(imgScaleX2).with(imgScaleY2).before(titleSet);
	imgSet2.setDuration(300);

	imgSet.play(imgScaleX).with(imgScaleY).with(imgAlpha).before(imgSet2);

	imgSet.addListener(new AnimatorListenerAdapter() {
	    @Override
	    public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		playStepThreeAnima();
	    }
	});
	imgSet.start();
    }

    /**
     * Same chain for the third set of views. Instead of chaining further, its end listener fades
     * in the open button and wires its click handling.
     */
    private void playStepThreeAnima() {
	AnimatorSet imgSet = new AnimatorSet();
	AnimatorSet imgSet2 = new AnimatorSet();
	ObjectAnimator imgScaleX = ObjectAnimator.ofFloat(iv_img_3, "scaleX", 0.0f, 1.02f);
	ObjectAnimator imgScaleY = ObjectAnimator.ofFloat(iv_img_3, "scaleY", 0.0f, 1.02f);
	ObjectAnimator imgAlpha = ObjectAnimator.ofFloat(iv_img_3, "alpha", 0.0f, 1.0f);
	imgScaleX.setDuration(300);
	imgScaleY.setDuration(300);
	imgAlpha.setDuration(300);

	ObjectAnimator imgScaleX2 = ObjectAnimator.ofFloat(iv_img_3, "scaleX", 1.02f, 1.0f);
	ObjectAnimator imgScaleY2 = ObjectAnimator.ofFloat(iv_img_3, "scaleY", 1.02f, 1.0f);

	AnimatorSet titleSet = new AnimatorSet();
	ObjectAnimator titleTranslationX = ObjectAnimator.ofFloat(iv_title_3, "translationX", 100.0f, 0.0f);
	ObjectAnimator titleAlpha = ObjectAnimator.ofFloat(iv_title_3, "alpha", 0.0f, 1.0f);
	titleSet.setDuration(500);

	AnimatorSet lineSet = new AnimatorSet();
	ObjectAnimator lineAlpha = ObjectAnimator.ofFloat(iv_line_3, "alpha", 0.0f, 1.0f);
	lineSet.play(lineAlpha);
	lineSet.setDuration(500);

	AnimatorSet introSet = new AnimatorSet();
	ObjectAnimator introAlpha = ObjectAnimator.ofFloat(iv_intro_3, "alpha", 0.0f, 1.0f);
	introAlpha.setDuration(500);
	introSet.play(introAlpha).before(lineAlpha);

	titleSet.play(titleTranslationX).with(titleAlpha).before(introSet);

	imgSet2.play(imgScaleX2).with(imgScaleY2).before(titleSet);
	imgSet2.setDuration(300);

	imgSet.play(imgScaleX).with(imgScaleY).with(imgAlpha).before(imgSet2);

	imgSet.addListener(new AnimatorListenerAdapter() {
	    @Override
	    public void onAnimationEnd(Animator animation) {
		super.onAnimationEnd(animation);
		// The button was zeroed by resetAnima, so this 500 ms fade is the first time it becomes
		// visible.
		ObjectAnimator btnAlpha = ObjectAnimator.ofFloat(btn_open, "alpha", 0.0f, 1.0f);
		btnAlpha.setDuration(500);
		btnAlpha.start();
		// Focus lets the button be activated from a keyboard or D-pad as soon as it appears.
		btn_open.requestFocus();
		btn_open.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			// Hides the whole guide before notifying, so the listener already sees it gone. The
			// preference is written last, with the string "true".
			setVisibility(GONE);
			if (mListener != null) {
			    mListener.onClick(v);
			}
			JPrefence.getInstance(getContext()).setProperty("FIRST_FLYGIFT", "true");
		    }
		});
	    }
	});
	imgSet.start();
    }

    /**
     * Receives the open button's click. When it is null, the button only hides the guide and
     * writes the preference.
     */
    private View.OnClickListener mListener = null;

    /**
     * Overridden so a listener set on this guide is not attached to the frame itself. It is stored
     * and called only from the open button's handler, so taps elsewhere on the guide never reach
     * it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
	mListener = l;
    }

    /**
     * Calls after the first one do nothing, even after the guide has been hidden, so replaying
     * requires a new instance.
     */
    public void play() {
	if (!isShow) {
	    isShow = true;
	    playStepOneAnima();
	}
    }
}
