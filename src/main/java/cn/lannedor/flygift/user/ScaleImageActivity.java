/*
 * Pages through a list of image URLs passed in the extras, starting at a given position, and keeps
 * a page indicator in step. With the DELETE flag set, the toolbar is shown and then hidden
 * automatically through mHandler; a single tap brings it back, and deletePic edits mData, whose
 * remaining paths are returned as the result. Without the flag, a single tap closes the screen.
 * Every touch is fed to a GestureDetector, and a long press opens a context menu whose selection
 * saves the current image on a background thread.
 */
package cn.lannedor.flygift.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.widget.HeadView;

import com.lannedor.tools.BitmapUtil;
import com.lannedor.tools.DLog;
import com.lannedor.tools.FileUtil;
import com.lannedor.tools.ShowMessage;
import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.PicIndexView;
import com.lannedor.widget.UrlTouchImageView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

/**
 * 大图展示界面
 * 
 */
@SuppressLint("HandlerLeak")
public class ScaleImageActivity extends BaseActivity {

    /**
     * DATA holds the URL or path list, POSITION the starting index, and DELETE whether removal is
     * allowed.
     */
    public static final String DATA = "_data";
    public static final String POSITION = "position";
    public static final String DELETE = "delete";

    private static final int DELAYMILLIS = 2000;

    /**
     * Index of the page shown. onPageSelected keeps it in step with the pager, and deletePic
     * adjusts it.
     */
    private int mPosition = 0;

    private ArrayList<String> mData = null;

    private PicIndexView mIndexView = null;
    private ViewPager mVP = null;
    private HeadView mHeadView = null;

    private MyPicPagerAdapter mAdapter = null;

    private boolean isCanDelete = false;
    private AlphaAnimation mHideAnimation = null;
    private GestureDetector mDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_big_img);
	getIntentData();
	initView();

	mDetector = new GestureDetector(getActivity(), new MyGesuterListener());
    }

    private void showBarAnim() {
	AnimatorSet set = new AnimatorSet();
	Animator animatorAlpha = ObjectAnimator.ofFloat(mToolBar, "alpha", 0, 0.8f);
	// The toolbar slides down from one bar height above its place while fading in to 0.8 alpha,
	// over 500 ms. hideAnim runs the reverse.
	Animator animatorTrans = ObjectAnimator.ofFloat(mToolBar, "translationY", -mToolBar.getHeight(), 0);
	set.play(animatorAlpha).with(animatorTrans);
	set.setDuration(500);
	set.start();
    }

    private void hideAnim() {
	AnimatorSet set = new AnimatorSet();
	Animator animatorAlpha = ObjectAnimator.ofFloat(mToolBar, "alpha", 0.8f, 0);
	Animator animatorTrans = ObjectAnimator.ofFloat(mToolBar, "translationY", 0, -mToolBar.getHeight());
	set.play(animatorAlpha).with(animatorTrans);
	set.setDuration(500);
	set.start();
    }

    Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    // Message 0 hides the toolbar. Message 1 shows it and queues a hide 3000 ms later, so
	    // every show is followed by an automatic hide.
	    switch (msg.what) {
	    case 0:
		hideAnim();
		break;

	    case 1:
		showBarAnim();
		mHandler.sendEmptyMessageDelayed(0, 3000);
		break;
	    }
	}
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	if (item.getItemId() == android.R.id.home) {
	    setResult();
	}
	return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
	super.onResume();
	setAdapter();
    }

    /**
     * 获取数据
     */
    private void getIntentData() {
	Bundle b = getIntent().getExtras();
	// Without extras mData stays null. setAdapter then does nothing, and the pager gets no
	// adapter.
	if (b != null) {
	    mData = b.getStringArrayList(DATA);
	    // getInt returns 0 when POSITION is missing, so the first image is shown.
	    mPosition = b.getInt(POSITION);
	    isCanDelete = b.getBoolean(DELETE, false);
	}
    }

    /**
     * 初始化view
     */
    private void initView() {
	addToolBarSupport();
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	getSupportActionBar().setDisplayShowCustomEnabled(true);
	View headView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_head, null);
	getSupportActionBar().setCustomView(headView);
	getSupportActionBar().setDisplayShowCustomEnabled(true);
	mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		setResult();
	    }
	});

	mIndexView = (PicIndexView) findViewById(R.id.piv_big_imgs);
	mVP = (ViewPager) findViewById(R.id.vp_big_imgs);
	mHeadView = new HeadView(getActivity());
	mHeadView.tv_right_text.setText(R.string.delete);
	mHeadView.tv_right_text.setTextColor(getResources().getColor(R.color.red_ff4258));
	mHeadView.tv_right_text.setVisibility(View.VISIBLE);
	mHeadView.tv_right_text.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		deletePic();
	    }
	});

	mVP.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    @Override
	    public void onPageSelected(int position) {
		mPosition = position;
		mIndexView.setCurrentPage(position);
	    }

	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    }

	    @Override
	    public void onPageScrollStateChanged(int state) {
	    }
	});

	// The toolbar is used only in delete mode. There it starts visible and hides itself after 3 s
	// through message 0.
	if (isCanDelete) {
	    mToolBar.setVisibility(View.VISIBLE);
	    mHandler.sendEmptyMessageDelayed(0, 3000);
	} else {
	    mToolBar.setVisibility(View.GONE);
	}
	// Registering the pager lets onLongPress open the save menu with openContextMenu(mVP).
	registerForContextMenu(mVP);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	getMenuInflater().inflate(R.menu.menu_save, menu);
	super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// The selected item is not checked, so any choice from this menu saves the current image.
	saveImag();
	return super.onContextItemSelected(item);
    }

    private void saveImag() {
	DLog.i("save image view!");
	// The URL is picked from the pager's current item, not from mPosition.
	String img = mData.get(mVP.getCurrentItem());
	ImageLoader.getInstance().loadImage(img, getDisplayImageOptions(), new SimpleImageLoadingListener() {
	    @Override
	    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		super.onLoadingComplete(imageUri, view, loadedImage);
		if (loadedImage != null) {
		    new AsyncTask<Bitmap, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Bitmap... params) {
			    // The bitmap is written off the main thread. The file name is a timestamp to the
			    // second, so two saves within the same second share a name. The toast in
			    // onPostExecute shows only the folder.
			    File f = new File(FileUtil.getInstance().getImagePath(), getFileName());
			    BitmapUtil.bitmapToFile(params[0], f);
			    return null;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
			    super.onPostExecute(aBoolean);
			    ShowMessage.toastMsg(getActivity(), getString(R.string.save_img_success) + "(" + FileUtil.getInstance().getImagePath() + ")");
			}
		    }.execute(loadedImage);
		}
	    }
	});
    }

    private String getFileName() {
	return TimeUtils.getDateTextByFormat("yyyy_MM_dd_HH_mm_ss", System.currentTimeMillis()) + ".jpg";
    }

    private void setResult() {
	// Only delete mode returns data: a new copy of the remaining paths under key "data", with
	// RESULT_OK. View mode sets no result. finish runs in both cases.
	if (isCanDelete) {
	    Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    ArrayList<String> list = new ArrayList<String>();
	    for (String path : mData) {
		list.add(path);
	    }
	    bundle.putStringArrayList("data", list);
	    intent.putExtras(bundle);
	    setResult(RESULT_OK, intent);
	}
	finish();
    }

    @Override
    public void onBackPressed() {
	setResult();
	super.onBackPressed();
    }

    private void deletePic() {
	// The current page is removed, and when it was the last page the index steps back. For
	// example, with three images at position 2, size drops to 2 after removal, so position becomes
	// 1.
	mData.remove(mPosition);
	if (mPosition >= mData.size()) {
	    mPosition--;
	}
	// The whole adapter is rebuilt rather than notified. This also resets the indicator's total
	// and current page.
	setAdapter();
	// Deleting the final image ends the screen and returns an empty list.
	if (mData.size() == 0) {
	    setResult();
	}
    }

    private void setAdapter() {
	// A new adapter is created on every call, including each onResume, so pages are instantiated
	// again and mPosition is reapplied.
	if (mData != null) {
	    mIndexView.setTotalPage(mData.size());
	    mAdapter = new MyPicPagerAdapter();
	    mVP.setAdapter(mAdapter);
	    mVP.setCurrentItem(mPosition);
	    mIndexView.setCurrentPage(mPosition);
	}
    }

    class MyPicPagerAdapter extends PagerAdapter {

	@Override
	public int getCount() {
	    // The count follows mData directly. Any change to mData is shown only after setAdapter
	    // rebuilds the adapter.
	    return mData == null ? 0 : mData.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
	    // Each page object is the image view itself, so an identity comparison is enough.
	    return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
	    // Each page is a new UrlTouchImageView given its URL. destroyItem removes it from the
	    // container again.
	    UrlTouchImageView iv = new UrlTouchImageView(getActivity());
	    iv.setUrl(mData.get(position));
	    container.addView(iv);
	    return iv;
	}
    }

    // 单击：可删除时显示标题栏，否则退出
    class MyGesuterListener extends GestureDetector.SimpleOnGestureListener {
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
	    // In delete mode, a confirmed single tap shows the toolbar through message 1. Otherwise it
	    // closes the screen without setting a result.
	    if (isCanDelete) {
		mHandler.sendEmptyMessage(1);
	    } else {
		finish();
	    }
	    return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	    super.onLongPress(e);
	    openContextMenu(mVP);
	}
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
	// Every event reaches the detector before normal dispatch, so taps and long presses are seen
	// even when child views consume the touch. The detector's return value is ignored.
	mDetector.onTouchEvent(ev);
	return super.dispatchTouchEvent(ev);
    }
}
