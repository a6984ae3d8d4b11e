/*
 * Shows one of three load states from an inflated layout: a progress block while loading, an image
 * with a text when loading ends empty or in error, or nothing at all. Each state method only sets
 * visibilities and resources, so they may be called in any order; only the error state shows the
 * button.
 */
package com.lannedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannedor.lib.R;

/**
 * A page's load state: a progress indicator while loading, an image with a text when the load
 * ends empty or with an error (the error also shows the retry button), nothing otherwise.
 */
public class LoadingView extends FrameLayout implements LoadingViewImpl {

	private View ll_progress = null;
	private View ll_imgwithdes = null;
	private ImageView iv_img = null;
	private TextView tv_description = null;
	private View btn_even = null;

	public LoadingView(Context context) {
		this(context, null);
	}

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with attach true makes this frame the layout's parent, so the findViewById
		// calls below search the inflated children.
		LayoutInflater.from(context).inflate(R.layout.layout_load_view, this, true);
		ll_progress = findViewById(R.id.ll_load_progress);
		ll_imgwithdes = findViewById(R.id.ll_load_imgwithdes);
		iv_img = (ImageView) findViewById(R.id.iv_load_img);
		tv_description = (TextView) findViewById(R.id.iv_load_description);
		btn_even = findViewById(R.id.btn_load_even);
		// The view starts hidden until a load state is set.
		stopLoad();
	}

	@Override
	public void startLoad() {
		setVisibility(View.VISIBLE);
		ll_progress.setVisibility(View.VISIBLE);
		ll_imgwithdes.setVisibility(View.GONE);
	}

	@Override
	public void stopLoadByError() {
		showResult(R.drawable.ic_load_error, R.string.load_error, true);
	}

	@Override
	public void stopLoadByEmpty() {
		showResult(R.drawable.ic_load_empty, R.string.load_empty, false);
	}

	@Override
	public void stopLoad() {
		setVisibility(View.GONE);
	}

	/**
	 * Makes the whole view visible as well, since stopLoad may have hidden it.
	 */
	private void showResult(int imgId, int textId, boolean showButton) {
		setVisibility(View.VISIBLE);
		ll_progress.setVisibility(View.GONE);
		ll_imgwithdes.setVisibility(View.VISIBLE);
		iv_img.setImageResource(imgId);
		tv_description.setText(textId);
		btn_even.setVisibility(showButton ? View.VISIBLE : View.GONE);
	}
}
