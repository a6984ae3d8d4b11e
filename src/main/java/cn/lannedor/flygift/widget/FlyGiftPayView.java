/*
 * Shows a gift payment panel with a staged entrance animation and a repeating pulse around the
 * center gift box, then reports the user's choice to a PayListener. show() fades in the title and
 * horizontal line, grows the vertical line and scales in the gift box; its end listener calls
 * enterViews(), which slides in the back and retry buttons and the intro text. enterViews() also
 * starts a background thread that retriggers the pulse through mHandler on the UI thread. hide()
 * cancels the current entrance stage, ends the pulse loop by clearing isHeartBeat, returns every
 * element to zero alpha and detaches click handlers, so show() can run again. An optional
 * ColorIndicator is disabled when the entrance starts and re-enabled when it ends.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obnenor.fans.mall.R;

import com.lannedor.tools.ShowMessage;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class FlyGiftPayView extends FrameLayout {

	private View mView = null;
	private TextView tv_gift_intr;
	private TextView tv_gift_title;
	private View v_line_v;
	private View v_line_h;
	private ImageButton ibtn_retry;
	private ImageButton ibtn_back;
	private ImageView iv_gift_box_bg_1;
	private ImageView iv_gift_box_bg_2;
	private ImageView iv_gift_box_bg_3;
	private ImageView iv_gift_box_center;
	/**
	 * Set by show() and cleared by hide(); the entrance end listener reads it to decide whether to
	 * go on to enterViews().
	 */
	private boolean isShowing = false;
	private PayListener mListener = null;
	private ColorIndicator mIndicator = null;
	/**
	 * Built once in initView() and reused for every pulse; hide() and a tap on the gift box cancel
	 * it.
	 */
	private AnimatorSet mHeartBeatAnima = null;
	/**
	 * Holds whichever entrance stage is current, first the set from show() and then the one from
	 * enterViews(), so hide() cancels only the latest stage.
	 */
	private AnimatorSet mEnterAnima = null;
	private Thread mThread = null;
	/**
	 * Loop condition of animTask; set when the enterViews() set starts and cleared by hide().
	 */
	private boolean isHeartBeat = false;

	/**
	 * Inflates the layout and adds it as a child before initView(), because initView() finds every
	 * view by id through this FrameLayout and needs the inflated children in place.
	 */
	public FlyGiftPayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mView = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_flygift_pay, null);
		addView(mView);
		initView();
	}

	public FlyGiftPayView(Context context) {
		this(context, null);
	}

	public FlyGiftPayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setColorIndicator(ColorIndicator indicator) {
		mIndicator = indicator;
	}

	public void setPayListener(PayListener listener) {
		mListener = listener;
	}

	private void initView() {
		tv_gift_intr = (TextView) findViewById(R.id.tv_flygift_pay_intro);
		tv_gift_title = (TextView) findViewById(R.id.tv_flygift_pay_title);
		v_line_v = findViewById(R.id.v_flygift_pay_v);
		v_line_h = findViewById(R.id.v_flygift_pay_h);
		ibtn_retry = (ImageButton) findViewById(R.id.ibtn_flygift_pay_refersh);
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_flygift_pay_back);

		iv_gift_box_bg_1 = (ImageView) findViewById(R.id.iv_flygift_pay_box_bg1);
		iv_gift_box_bg_2 = (ImageView) findViewById(R.id.iv_flygift_pay_box_bg2);
		iv_gift_box_bg_3 = (ImageView) findViewById(R.id.iv_flygift_pay_box_bg3);
		iv_gift_box_center = (ImageView) findViewById(R.id.iv_flygift_pay_box_center);

		// Every element starts fully transparent so the entrance animators can fade each one in
		// from 0.
		ViewHelper.setAlpha(iv_gift_box_bg_1, 0);
		ViewHelper.setAlpha(iv_gift_box_bg_2, 0);
		ViewHelper.setAlpha(iv_gift_box_bg_3, 0);
		ViewHelper.setAlpha(iv_gift_box_center, 0);
		ViewHelper.setAlpha(tv_gift_intr, 0);
		ViewHelper.setAlpha(tv_gift_title, 0);
		ViewHelper.setAlpha(tv_gift_intr, 0);
		ViewHelper.setAlpha(v_line_v, 0);
		ViewHelper.setAlpha(v_line_h, 0);
		ViewHelper.setAlpha(ibtn_retry, 0);
		ViewHelper.setAlpha(ibtn_back, 0);

		// The ripple images stay invisible until the first entrance stage ends, so they do not sit
		// at scale 1 behind the box before the pulse begins.
		iv_gift_box_bg_1.setVisibility(View.INVISIBLE);
		iv_gift_box_bg_2.setVisibility(View.INVISIBLE);
		iv_gift_box_bg_3.setVisibility(View.INVISIBLE);

		mHeartBeatAnima = new AnimatorSet();

		// Each ripple grows from 1x to 3x its size while fading from opaque to transparent over
		// 4000 ms.
		AnimatorSet set1 = new AnimatorSet();
		ObjectAnimator objectAnimator_set1_1 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_1, "scaleX", 1.0f, 3.0f);
		ObjectAnimator objectAnimator_set1_2 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_1, "scaleY", 1.0f, 3.0f);
		ObjectAnimator objectAnimator_set1_3 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_1, "alpha", 1.0f, 0f);
		set1.play(objectAnimator_set1_1).with(objectAnimator_set1_2)
				.with(objectAnimator_set1_3);
		set1.setDuration(4000);

		AnimatorSet set2 = new AnimatorSet();
		ObjectAnimator objectAnimator_set2_1 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_2, "scaleX", 1.0f, 3.0f);
		ObjectAnimator objectAnimator_set2_2 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_2, "scaleY", 1.0f, 3.0f);
		ObjectAnimator objectAnimator_set2_3 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_2, "alpha", 1.0f, 0f);
		set2.play(objectAnimator_set2_1).with(objectAnimator_set2_2)
				.with(objectAnimator_set2_3);
		set2.setDuration(4000);

		AnimatorSet set3 = new AnimatorSet();
		ObjectAnimator objectAnimator_set3_1 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_3, "scaleX", 1.0f, 3.0f);
		ObjectAnimator objectAnimator_set3_2 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_3, "scaleY", 1.0f, 3.0f);
		ObjectAnimator objectAnimator_set3_3 = ObjectAnimator.ofFloat(
				iv_gift_box_bg_3, "alpha", 1.0f, 0f);
		set3.play(objectAnimator_set3_1).with(objectAnimator_set3_2)
				.with(objectAnimator_set3_3);
		set3.setDuration(4000);

		// Start delays of 0, 1333 and 2666 ms stagger the three ripples by about a third of their
		// 4000 ms run, so one full set lasts 2666 + 4000 = 6666 ms.
		set2.setStartDelay(1333);
		set3.setStartDelay(2666);
		mHeartBeatAnima.play(set1).with(set2).with(set3);

	}

	/**
	 * One click handler is shared by the three buttons and switches on the view id; show()
	 * attaches it and hide() detaches it.
	 */
	OnClickListener listener = new OnClickListener() {

		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.ibtn_flygift_pay_back:
				hide();
				if (mListener != null) {
					mListener.back();
				}
				MiStatInterface.recordCountEvent("Button_Click",
						"back_flygift");
				break;
			case R.id.ibtn_flygift_pay_refersh:
				resetQuestion();
				break;
			// The pulse is cancelled before pay() is reported; unlike the back button, this case
			// does not call hide(), so the panel stays visible.
			case R.id.iv_flygift_pay_box_center:
				if (mHeartBeatAnima != null) {
					mHeartBeatAnima.cancel();
				}
				iv_gift_box_center.clearAnimation();
				if (null != mListener) {
					mListener.pay();
				}
				MiStatInterface.recordCountEvent("Button_Click",
						"pay_flygift");
			default:
				break;
			}
		}
	};

	/**
	 * Asks for confirmation first; the panel is hidden and retry() reported only when the dialog's
	 * positive button is pressed.
	 */
	private void resetQuestion() {
		ShowMessage.showDialog(getContext(), -1,
				getResources().getString(R.string.waring),
				getResources().getString(R.string.cancel_tags),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Only confirming the dialog hides the panel and asks for a retry.
						if (i == DialogInterface.BUTTON_POSITIVE) {
							hide();
							if (mListener != null) {
								mListener.retry();
							}
							MiStatInterface.recordCountEvent("Button_Click",
									"reset_flygift");
						}
					}
				});
	}

	/**
	 * Created on the thread that constructs the view, so handleMessage starts the pulse on that
	 * thread's looper even though animTask sends from a background thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mHeartBeatAnima != null) {
				mHeartBeatAnima.start();
			}
		}
	};

	// Restarts the heartbeat animation on the UI thread every 4 seconds while isHeartBeat is set
	Runnable animTask = new Runnable() {

		@Override
		public void run() {
			while (isHeartBeat) {
				try {
					// The first pulse is requested at once, then again after every 4000 ms sleep.
					mHandler.sendEmptyMessage(0);
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public void setIntro(String intro) {
		tv_gift_intr.setText(intro);
	}

	/**
	 * Runs three 500 ms stages in a row: title and horizontal line fade in from 0 to 500 ms, the
	 * vertical line grows from 500 to 1000 ms, and the gift box scales from 0.1x to 1x from 1000
	 * to 1500 ms.
	 */
	public void show() {
		isShowing = true;
		AnimatorSet s = new AnimatorSet();
		ObjectAnimator objectAnimator_gift_title = ObjectAnimator.ofFloat(
				tv_gift_title, "alpha", 0, 1);
		ObjectAnimator objectAnimator_v_line_h = ObjectAnimator.ofFloat(
				v_line_h, "alpha", 0, 1);
		AnimatorSet s2 = new AnimatorSet();
		// A pivot at the top edge makes the vertical line grow downward from its top instead of
		// from its center.
		ViewHelper.setPivotY(v_line_v, 0);
		ObjectAnimator objectAnimator_v_line_v_1 = ObjectAnimator.ofFloat(
				v_line_v, "scaleY", 0f, 1f);
		ObjectAnimator objectAnimator_v_line_v_2 = ObjectAnimator.ofFloat(
				v_line_v, "alpha", 1f, 1f);
		s2.setDuration(500);

		AnimatorSet s3 = new AnimatorSet();
		ObjectAnimator objectAnimator_box_1 = ObjectAnimator.ofFloat(
				iv_gift_box_center, "scaleX", 0.1f, 1f);
		ObjectAnimator objectAnimator_box_2 = ObjectAnimator.ofFloat(
				iv_gift_box_center, "scaleY", 0.1f, 1f);
		ObjectAnimator objectAnimator_box_3 = ObjectAnimator.ofFloat(
				iv_gift_box_center, "alpha", 0.1f, 1f);
		s3.play(objectAnimator_box_1).with(objectAnimator_box_2)
				.with(objectAnimator_box_3);
		s3.setDuration(500);

		s2.play(objectAnimator_v_line_v_2).with(objectAnimator_v_line_v_1)
				.before(s3);

		s.play(objectAnimator_gift_title).with(objectAnimator_v_line_h)
				.before(s2);
		// Setting the duration on the outer set also sets it on its child set s2, which passes it
		// on to s3, so each stage takes 500 ms.
		s.setDuration(500);
		s.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				// hide() cancelled the sequence: the panel stays hidden, only the indicator
				// comes back.
				if (!isShowing) {
					if (mIndicator != null) {
						mIndicator.setEnable(true);
					}
					return;
				}
				iv_gift_box_bg_1.setVisibility(View.VISIBLE);
				iv_gift_box_bg_2.setVisibility(View.VISIBLE);
				iv_gift_box_bg_3.setVisibility(View.VISIBLE);
				enterViews();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				if (mIndicator != null) {
					mIndicator.setEnable(false);
				}
			}
		});
		mEnterAnima = s;
		s.start();
		// Handlers are attached as soon as the entrance begins, so taps already work while the
		// views are still fading in.
		iv_gift_box_center.setOnClickListener(listener);
		ibtn_back.setOnClickListener(listener);
		ibtn_retry.setOnClickListener(listener);
	}

	/**
	 * After a 1000 ms delay, fades in and slides the back button from its left offset, the retry
	 * button from beyond the screen's right edge, and the intro text up from 100 px below.
	 */
	private void enterViews() {
		AnimatorSet s = new AnimatorSet();
		ObjectAnimator animator1 = ObjectAnimator.ofFloat(ibtn_back, "alpha",
				0, 1);
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(ibtn_back,
				"translationX", -ibtn_back.getRight(), 0);
		ObjectAnimator animator3 = ObjectAnimator.ofFloat(ibtn_retry, "alpha",
				0, 1);
		// For example, on a 1080 px wide screen with a 96 px wide retry button, the retry button
		// starts at translationX 1176 and slides to 0.
		int right = getResources().getDisplayMetrics().widthPixels;
		ObjectAnimator animator4 = ObjectAnimator.ofFloat(ibtn_retry,
				"translationX", ibtn_retry.getWidth() + right, 0);
		ObjectAnimator animator5 = ObjectAnimator.ofFloat(tv_gift_intr,
				"alpha", 0, 1);
		ObjectAnimator animator6 = ObjectAnimator.ofFloat(tv_gift_intr,
				"translationY", 100, 0);
		s.play(animator1).with(animator2).with(animator3).with(animator4)
				.with(animator5).with(animator6);
		s.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				// The pulse thread starts only when this set actually starts, after its 1000 ms
				// delay, not when enterViews() is called.
				isHeartBeat = true;
				mThread = new Thread(animTask);
				mThread.start();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				if (mIndicator != null) {
					mIndicator.setEnable(true);
				}

			}
		});
		s.setStartDelay(1000);
		// Replacing the stored set means a later hide() cancels this stage rather than the already
		// finished one from show().
		mEnterAnima = s;
		s.start();
	}

	/**
	 * Returns the panel to the state initView() left it in, so the next show() animates from zero
	 * alpha again.
	 */
	public void hide() {
		isShowing = false;
		// mHeartBeatAnima is built in the constructor, so it is never null here.
		mHeartBeatAnima.cancel();
		// Stops an entrance sequence still running, before the alphas below are reset.
		if (mEnterAnima != null) {
			mEnterAnima.cancel();
		}
		// Clearing the flag ends animTask's loop after its current 4000 ms sleep, so at most one
		// more pulse can be requested.
		isHeartBeat = false;
		tv_gift_intr.clearAnimation();
		tv_gift_title.clearAnimation();
		v_line_h.clearAnimation();
		v_line_h.clearAnimation();
		ibtn_back.clearAnimation();
		ibtn_retry.clearAnimation();
		iv_gift_box_bg_1.clearAnimation();
		iv_gift_box_bg_2.clearAnimation();
		iv_gift_box_bg_3.clearAnimation();
		iv_gift_box_center.clearAnimation();

		ViewHelper.setAlpha(tv_gift_title, 0);
		ViewHelper.setAlpha(tv_gift_intr, 0);
		ViewHelper.setAlpha(v_line_v, 0);
		ViewHelper.setAlpha(v_line_h, 0);
		ViewHelper.setAlpha(ibtn_retry, 0);
		ViewHelper.setAlpha(ibtn_back, 0);
		ViewHelper.setAlpha(iv_gift_box_bg_1, 0);
		ViewHelper.setAlpha(iv_gift_box_bg_2, 0);
		ViewHelper.setAlpha(iv_gift_box_bg_3, 0);
		ViewHelper.setAlpha(iv_gift_box_center, 0);

		iv_gift_box_bg_1.setVisibility(View.INVISIBLE);
		iv_gift_box_bg_2.setVisibility(View.INVISIBLE);
		iv_gift_box_bg_3.setVisibility(View.INVISIBLE);

		// Detaching the handlers keeps taps on the transparent buttons from doing anything until
		// the next show().
		iv_gift_box_center.setOnClickListener(null);
		ibtn_back.setOnClickListener(null);
		ibtn_retry.setOnClickListener(null);
		isHeartBeat = false;
	}

	public boolean isShowing() {
		return isShowing;
	}

	/**
	 * back() follows hide() from the back button, retry() follows a confirmed dialog and hide(),
	 * and pay() follows a tap on the gift box while the panel stays shown.
	 */
	public interface PayListener {
		public void back();

		public void retry();

		public void pay();
	}
}
