/*
 * Bottom-sheet style dialog offering four share targets, each sending the current ShareInfo
 * through a different Tencent-based channel. The constructor keeps the host activity, onCreate
 * inflates the layout with all items hidden, and creates the IWXAPI and Tencent clients.
 * setShareInfo must be called before a tap does anything, since the click handler ignores taps
 * while mInfo is null. show plays a staggered entrance animation; the weixin and circle targets
 * may first load the share image asynchronously and send once it arrives.
 */
package cn.lannedor.flygift.user;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.bean.ShareInfo;
import cn.lannedor.flygift.tools.BaseUiListener;
import cn.lannedor.flygift.tools.ShareUtil;

import com.lannedor.tools.DLog;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class ShareDialog extends Dialog
{

	/**
	 * Used for the qq and qzone targets; created in initShareAPI during onCreate.
	 */
	protected Tencent	mTenctent	= null;
	protected IWXAPI	mWXApi		= null;
	private LinearLayout ll_weixin;
	private LinearLayout ll_circle;
	private LinearLayout ll_qq;
	private LinearLayout ll_qzone;

	/**
	 * The host activity, which the SDK clients and ShareUtil calls need instead of the dialog's
	 * own context.
	 */
	private Activity mActivity = null;

	public ShareDialog(Activity context)
	{
		super(context, R.style.Mydialog);
		mActivity = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initView();
		// Runs after initView, so both clients exist before the first tap.
		initShareAPI();
	}
	
	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_share_dialog, null);
		ll_weixin = (LinearLayout) view.findViewById(R.id.ll_share_weixin);
		ll_circle = (LinearLayout) view.findViewById(R.id.ll_share_quan);
		ll_qq = (LinearLayout) view.findViewById(R.id.ll_share_qq);
		ll_qzone = (LinearLayout) view.findViewById(R.id.ll_share_qzone);
		ll_circle.setOnClickListener(listener);
		ll_qzone.setOnClickListener(listener);
		ll_qq.setOnClickListener(listener);
		ll_weixin.setOnClickListener(listener);
		setContentView(view);
		// Together with the full-screen window set below, taps anywhere outside the items can
		// close the dialog.
		setCanceledOnTouchOutside(true);
		// Widens the window to full width and height so the layout's own background covers the
		// whole screen.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.MATCH_PARENT;
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		getWindow().setAttributes(params);
		// Any touch reaching the root view dismisses at once; returning false lets the event
		// continue.
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View touchedView, MotionEvent event)
			{
				dismiss();
				return false;
			}
		});
		// Items start invisible so that playEnterAnima can fade them in; without it they would
		// show before the animation starts.
		ViewHelper.setAlpha(ll_circle, 0);
		ViewHelper.setAlpha(ll_qzone, 0);
		ViewHelper.setAlpha(ll_qq, 0);
		ViewHelper.setAlpha(ll_weixin, 0);
	}
	
	private void playEnterAnima(){
		AnimatorSet set = new AnimatorSet();
		// Start delays of 0, 100, 200 and 300 ms stagger the four items; each runs 500 ms, so the
		// last one settles at 800 ms.
		AnimatorSet weixin_set = getItemAnima(ll_weixin);
		AnimatorSet circle_set = getItemAnima(ll_circle);
		circle_set.setStartDelay(100);
		AnimatorSet qq_set = getItemAnima(ll_qq);
		qq_set.setStartDelay(200);
		AnimatorSet qzone_set = getItemAnima(ll_qzone);
		qzone_set.setStartDelay(300);
		
		set.play(weixin_set).with(circle_set).with(qq_set).with(qzone_set);
		set.start();
	}
	
	private AnimatorSet getItemAnima(View view) {
		AnimatorSet set = new AnimatorSet();
		// Each item rises from 200 dp below its place to 20 dp above while fading in over 300 ms,
		// then drops back to its place over 200 ms.
		ObjectAnimator tranY = ObjectAnimator.ofFloat(view, "translationY",
				new float[] { WidgetUtil.dp2pxFloat(getContext(), 200),
						-WidgetUtil.dp2pxFloat(getContext(), 20) });
		ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha",
				new float[] { 0f, 1f });
		ObjectAnimator tranY2 = ObjectAnimator.ofFloat(view, "translationY",
				new float[] { -WidgetUtil.dp2pxFloat(getContext(), 20), 0f });
		tranY.setDuration(300);
		alpha.setDuration(300);
		tranY2.setDuration(200);

		set.play(tranY).with(alpha).before(tranY2);
		return set;
	}

	public void initShareAPI()
	{
		// Creates the IWXAPI client and registers the app id with it; the Tencent instance serves
		// the qq and qzone targets.
		mWXApi = WXAPIFactory.createWXAPI(mActivity, "YOUR_WX_APP_ID", true);
		mWXApi.registerApp("YOUR_WX_APP_ID");

		mTenctent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
	}

	private ShareInfo	mInfo	= null;

	public void setShareInfo(ShareInfo info)
	{
		// Replaces any earlier info; a null argument disables all targets until new info is set.
		mInfo = info;
		if (mInfo != null)
		{
			DLog.i("--------------share info--------------");
			DLog.i("title:" + info.title);
			DLog.i("msg:" + info.msg);
			DLog.i("bitmapUrl:" + info.bitmapUrl);
			DLog.i("url:" + info.url);
			DLog.i("/--------------share info--------------/");
		}
	}

	View.OnClickListener	listener	= new View.OnClickListener() {

									@Override
									public void onClick(View v)
									{
										// Taps are ignored while no info is set, and the dialog
										// then stays open.
										if (mInfo != null)
										{
											switch (v.getId())
											{
												case R.id.ll_share_weixin:
													shareWeixin();
													MiStatInterface.recordCountEvent("Button_Click", "share_weixin");
													break;
												case R.id.ll_share_quan:
													shareCircle();
													MiStatInterface.recordCountEvent("Button_Click", "share_weixin_circle");
													break;
												case R.id.ll_share_qq:
													ShareUtil.send2QQ(mTenctent, mActivity, mInfo.title, mInfo.msg, mInfo.url, mInfo.bitmapUrl, new BaseUiListener());
													MiStatInterface.recordCountEvent("Button_Click", "share_qq");
													break;
												case R.id.ll_share_qzone:
													ShareUtil.send2QZone(mTenctent, mActivity, mInfo.title, mInfo.msg, mInfo.url, mInfo.bitmapUrl, new BaseUiListener());
													MiStatInterface.recordCountEvent("Button_Click", "share_qzone");
													break;
												default:
													break;
											}
											// Dismisses right after starting the share, even when
											// the image for weixin or circle is still loading.
											dismiss();
										}
									}
								};

	@Override
	public void dismiss()
	{
		// Exceptions from the superclass call are caught and dropped.
		try
		{
			super.dismiss();
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void show()
	{
		try
		{
			super.show();
			// Runs only after a show that did not throw, so the items animate only once the window
			// exists.
			playEnterAnima();
		}
		catch (Exception e)
		{
		}
	}

	private void shareWeixin()
	{
		// With an image URL, the send waits for the loader; if loading fails, nothing is sent.
		if (mInfo != null && !TextUtils.isEmpty(mInfo.bitmapUrl))
		{
			ImageLoader.getInstance().loadImage(mInfo.bitmapUrl, getImageOptions(), new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					super.onLoadingStarted(imageUri, view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					super.onLoadingComplete(imageUri, view, loadedImage);
					ShareUtil.send2WX(mWXApi, mInfo.title, mInfo.msg, mInfo.url, loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		}
		else
		{
			// Without an image URL, the text share goes out at once with a null bitmap.
			ShareUtil.send2WX(mWXApi, mInfo.title, mInfo.msg, mInfo.url, null);
		}
	}

	private void shareCircle()
	{
		if (mInfo != null && !TextUtils.isEmpty(mInfo.bitmapUrl))
		{
			ImageLoader.getInstance().loadImage(mInfo.bitmapUrl, getImageOptions(), new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view)
				{
					super.onLoadingStarted(imageUri, view);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					super.onLoadingComplete(imageUri, view, loadedImage);
					ShareUtil.send2WXCircle(mWXApi, mInfo.title, mInfo.msg, mInfo.url, loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason)
				{
					super.onLoadingFailed(imageUri, view, failReason);
				}
			});
		}
		else
		{
			// Same as the weixin path but sends to the circle target.
			ShareUtil.send2WXCircle(mWXApi, mInfo.title, mInfo.msg, mInfo.url, null);
		}
	}

	/**
	 * Shared load settings: the image is downsampled by an integer factor, cached in memory and on
	 * disk, and decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
	 */
	public static DisplayImageOptions getImageOptions(){
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		return builder.build();
	}
}
