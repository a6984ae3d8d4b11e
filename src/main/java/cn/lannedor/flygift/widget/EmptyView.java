/*
 * Puts a target view inside this FrameLayout, which takes the target's old slot and layout params
 * in its parent, and adds over it a cover inflated from layout_load_empty that starts hidden.
 * showError and showEmpty fill the cover with different text and image, make it visible and attach
 * a click handler, while dimiss hides it again; isShow tracks which is the case. The target must
 * already have a parent, and with a null target no cover is built, so the show and hide calls do
 * nothing.
 */
package cn.lannedor.flygift.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obnenor.fans.mall.R;

/**
 * 
 * ClassName: EmptyView
 * 
 * 空视图类
 */
public class EmptyView extends FrameLayout {

	private View mTagetView = null;
	private int mIconResId = -1;
	private CharSequence mText = null;
	private View mCoverView = null;
	private TextView tv_msg = null;
	private ImageView iv_img = null;
	private onRetryListener mRetryListener = null;
	private View.OnClickListener mEmptryListener = null;
	private boolean isShow = false;

	/**
	 * 
	 * @param context
	 * @param targetView
	 *            目标控件,可以是listView、ScrollView、GridView
	 * @param emptyText
	 *            空提示文本
	 * @param emptyIcon
	 *            空提示图片的资源id
	 * @param listener
	 *            onRetryListener监听接口
	 */
	public EmptyView(Context context, View targetView,
			CharSequence emptyText, int emptyIcon,
			onRetryListener listener) {
		super(context);
		mTagetView = targetView;
		// Runs before the text, icon and listener are stored, which is fine because only showEmpty
		// and the click handler read them.
		applyParams();
		mIconResId = emptyIcon;
		mText = emptyText;
		mRetryListener = listener;
	}

	/**
	 * 参数应用
	 */
	private void applyParams() {
		if (mTagetView != null) {
			// The parent must be a ViewGroup; with no parent the constructor throws.
			ViewGroup tp = (ViewGroup) mTagetView.getParent();
			if (tp == null) {
				throw new IllegalArgumentException(
						"targetView parent must not be null!");
			}
			ViewGroup.LayoutParams lp = mTagetView.getLayoutParams();
			// The target's position among its siblings is found so the wrapper can be inserted at
			// the same index, keeping sibling order.
			int index = 0;
			for (int i = 0; i < tp.getChildCount(); i++) {
				if (tp.getChildAt(i).equals(mTagetView)) {
					index = i;
					break;
				}
			}
			// The target has to leave its old parent before it can be added here, since an Android
			// view cannot have two parents.
			tp.removeView(mTagetView);
			this.addView(mTagetView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			// The wrapper takes the target's original layout params, so the parent lays it out as
			// it laid out the target, while the target fills the wrapper.
			this.setLayoutParams(lp);
			tp.addView(this, index);
			initView();
		}
	}

	/**
	 * 初始化创建需要的view
	 */
	private void initView() {
		mCoverView = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_load_empty, null);
		tv_msg = (TextView) mCoverView.findViewById(R.id.tv_load_empty_msg);
		iv_img = (ImageView) mCoverView.findViewById(R.id.iv_load_empty_img);
		// Added after the target, so the cover draws on top of it.
		this.addView(mCoverView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mCoverView.setVisibility(View.GONE);
	}

	/**
	 * 设置空提示文本
	 * 
	 * @param cs
	 */
	public void setEmptyText(CharSequence cs) {
		mText = cs;
	}

	/**
	 * 设置空提示图片的资源id
	 * 
	 * @param resId
	 */
	public void setEmptyIcon(int resId) {
		mIconResId = resId;
	}

	/**
	 * 刷新错误显示
	 */
	public void showError() {
		if (mCoverView != null) {
			isShow = true;
			tv_msg.setText(R.string.load_error);
			iv_img.setImageResource(R.drawable.ic_network_error);
			mCoverView.setVisibility(View.VISIBLE);
			// A new handler is attached on each call; a click retries only if a listener was
			// given.
			mCoverView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mRetryListener != null) {
						mRetryListener.onRetry();
					}
				}
			});
		}
	}

	/**
	 * 数据为空视图显示
	 */
	public void showEmpty() {
		if (mCoverView != null) {
			isShow = true;
			tv_msg.setText(mText);
			// -1 keeps whatever image is there, e.g. the network-error image left by an earlier
			// showError.
			if (mIconResId != -1) {
				iv_img.setImageResource(mIconResId);
			}
			mCoverView.setVisibility(View.VISIBLE);
			// The listener is read now, so a later setOnEmptyClickListener takes effect only at
			// the next showEmpty.
			mCoverView.setOnClickListener(mEmptryListener);
		}
	}

	/**
	 * 设置空视图点击监听
	 * 
	 * @param listener
	 */
	public void setOnEmptyClickListener(View.OnClickListener listener) {
		mEmptryListener = listener;
	}

	/**
	 * 隐藏显示视图
	 */
	public void dimiss() {
		if (mCoverView != null) {
			isShow = false;
			mCoverView.setVisibility(View.GONE);
			// Dropping the listener means the next show call starts with only the handler it
			// attaches itself.
			mCoverView.setOnClickListener(null);
		}
	}

	/**
	 * 空视图是否显示
	 * 
	 * @return
	 */
	public boolean isShow() {
		return isShow;
	}

	/**
	 * 
	 * ClassName: onRetryListener
	 * 
	 * 网络错误监听接口
	 */
	public interface onRetryListener {
		void onRetry();
	}
}
