/*
 * Turns an article, held as a list of AritcleInfo blocks, into list rows. getItemViewType maps
 * each block's type string, and the bold flag for text, to a view type, and getView dispatches to
 * one builder per type. Images and video covers are sized from the screen width. A tapped video
 * plays in a single tracked VideoWindow that a rebuilt row can be reattached to, and audio
 * MediaViews are cached by position. getVideoWindow and getMediaViews hand this player state to
 * the owner.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AritcleInfo;
import cn.lannedor.flygift.bean.AritcleProductInfo;
import cn.lannedor.flygift.user.RecommandGiftActivity;
import cn.lannedor.flygift.widget.MediaView;
import cn.lannedor.flygift.widget.ProductView;
import cn.lannedor.flygift.widget.VideoWindow;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.ResizeImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Builds an article body from typed blocks. convertView is never reused, so every getView call
 * creates a fresh view, except that each audio block keeps its own MediaView.
 */
public class NewsDetailAdapter extends BaseAdapter {

	/**
	 * Codes returned by getItemViewType; bold text gets its own code 6, separate from plain text
	 * 0.
	 */
	private static final int VIEW_TYPE_TEXT = 0;
	private static final int VIEW_TYPE_TITLE = 6;
	private static final int VIEW_TYPE_IMG = 1;
	private static final int VIEW_TYPE_VIDEO = 2;
	private static final int VIEW_TYPE_FLYGIFT = 3;
	private static final int VIEW_TYPE_PAY = 4;
	private static final int VIEW_TYPE_AUDIO = 5;

	/**
	 * The activity is held weakly, and every builder dereferences it, so rows can only be built
	 * while it is alive.
	 */
	private WeakReference<BaseActivity> mRefer = null;

	private ArrayList<AritcleInfo> mData = null;

	/**
	 * The single window currently playing, replaced on each cover tap.
	 */
	private VideoWindow mVideoWindow = null;
	private ProductView.OnCallBack mCallBack = null;
	private View mFlyGiftView;
	private TextView tv_flygift_title;
	private TextView tv_flygift_subTitle;
	private ImageView btn_flygift;
	/**
	 * Audio players keyed by list position.
	 */
	private HashMap<Integer, MediaView> mMediaViews = new HashMap<Integer, MediaView>();
	/**
	 * Vertical margin in dp, converted to pixels wherever it is applied.
	 */
	private int padding = 6;
	private VideoWindow mWindow = null;
	private ListView mLV = null;

	public NewsDetailAdapter(BaseActivity activity, ArrayList<AritcleInfo> list, ProductView.OnCallBack callBack, ListView lv) {
		mRefer = new WeakReference<BaseActivity>(activity);
		mData = list;
		mCallBack = callBack;
		mLV = lv;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public AritcleInfo getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {

		// Positions outside the list, including the -1 the builders pass when checking the
		// previous block, fall through to IGNORE_ITEM_VIEW_TYPE. info.type is dereferenced, so
		// every non-null block needs a type string.
		if (position >= 0 && position < mData.size()) {
			AritcleInfo info = mData.get(position);
			if (null != info) {
				if (info.type.equals("0")) {
					// A block of type "0" with isbold "1" becomes a title; any other isbold value
					// gives plain text.
					return "1".equals(info.isbold) ? VIEW_TYPE_TITLE : VIEW_TYPE_TEXT;
				} else if (info.type.equals("1")) {
					return VIEW_TYPE_IMG;
				} else if (info.type.equals("2")) {
					return VIEW_TYPE_VIDEO;
				} else if (info.type.equals("3")) {
					return VIEW_TYPE_FLYGIFT;
				} else if (info.type.equals("4")) {
					return VIEW_TYPE_PAY;
				} else if (info.type.equals("5")) {
					return VIEW_TYPE_AUDIO;
				}
			}
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		AritcleInfo info = mData.get(position);
		int type = getItemViewType(position);
		switch (type) {
			case VIEW_TYPE_IMG:
				v = addImageViewItem(info.content, info.width, info.height, position);
				break;
			case VIEW_TYPE_TEXT:
				v = addTextItem(info.content, false, position);
				break;
			case VIEW_TYPE_TITLE:
				v = addTextItem(info.content, true, position);
				break;
			case VIEW_TYPE_FLYGIFT:
				v = addFlyGiftButton(info.title, info.content);
				break;
			case VIEW_TYPE_PAY:
				v = addProduct(info.data);
				break;
			case VIEW_TYPE_VIDEO:
				v = addVideoViewItem(info.poster, info.content, position);
				break;
			case VIEW_TYPE_AUDIO:
				v = addAudioView(info.title, null, info.content, position);
				break;
			default:
				// A null block or one of an unknown type shows as an empty row.
				v = new View(mRefer.get());
				break;
		}
		return v;
	}

	// 添加文本内容
	private View addTextItem(String text, boolean isBold, int position) {
		View v = null;
		// Plain text is a 15sp TextView inside a LinearLayout. setLineSpacing adds 3.4 px to each
		// line and multiplies its height by 1.4.
		if (!isBold) {
			LinearLayout lay = new LinearLayout(mRefer.get());
			TextView tv = new TextView(mRefer.get());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tv.setText(text);
			tv.setTextSize(15);
			tv.setTextColor(mRefer.get().getResources().getColor(R.color.textColor));
			tv.setLineSpacing(3.4f, 1.4f);
			params.topMargin = (int) WidgetUtil.dp2pxFloat(mRefer.get(), padding);
			params.bottomMargin = params.topMargin = (int) WidgetUtil.dp2pxFloat(mRefer.get(), padding);
			tv.setLayoutParams(params);
			lay.addView(tv);
			v = lay;
		} else {
			v = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_article_title, null);
			TextView tv_title = (TextView) v.findViewById(R.id.tv_article_title);
			tv_title.setText(text);
		}
		return v;
	}

	// 添加图片
	private View addImageViewItem(String url, String width, String height, int position) {
		LinearLayout lay = new LinearLayout(mRefer.get());
		ResizeImageView riv = new ResizeImageView(mRefer.get());
		LinearLayout.LayoutParams params = null;

		// width and height must be numeric strings, or Integer.valueOf throws.
		int w = Integer.valueOf(width);
		int h = Integer.valueOf(height);

		int winWidth = (int) (mRefer.get().getResources().getDisplayMetrics().widthPixels - WidgetUtil.dp2pxFloat(mRefer.get(), 10 * 2));
		// The height keeps the image's aspect ratio at the padded screen width. For example, a
		// 1080 px screen at density 3 gives winWidth 1080 - 60 = 1020, and a 600x400 image then
		// becomes 1020 / 600 * 400 = 680 px high.
		params = new LinearLayout.LayoutParams(winWidth, (int) ((float) winWidth / w * h));

		// 设置内外边框
		int type = getItemViewType(position - 1);
		if (type == VIEW_TYPE_IMG || type == VIEW_TYPE_VIDEO) {
			params.bottomMargin = params.topMargin = (int) WidgetUtil.dp2pxFloat(mRefer.get(), padding);
		} else {
			params.topMargin = params.bottomMargin = params.topMargin = (int) WidgetUtil.dp2pxFloat(mRefer.get(), padding);
		}

		riv.setImageViewScaleType(ImageView.ScaleType.FIT_XY);
		riv.setImageScaleType(ImageScaleType.IN_SAMPLE_INT);
		riv.setUrl(url);
		riv.setLayoutParams(params);

		lay.addView(riv);

		return lay;
	}

	// 添加视频
	private View addVideoViewItem(String cover, final String url, final int position) {

		View v = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_news_video_item, null);

		// 判断播放视频的window是否是当前view
		if (mVideoWindow != null && mVideoWindow.getPosition() == position) {
			mVideoWindow.setSourceView(v);
		}

		ResizeImageView riv_cover = (ResizeImageView) v.findViewById(R.id.riv_video_conver);
		int width = mRefer.get().getResources().getDisplayMetrics().widthPixels;
		// Integer division truncates before scaling, so a 1080 px screen gives 1080 / 16 = 67,
		// times 9 = 603 px instead of 607.5.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, width / 16 * 9);

		// 设置内外边框
		int type = getItemViewType(position - 1);
		if (type == VIEW_TYPE_IMG || type == VIEW_TYPE_VIDEO) {
			params.bottomMargin = params.topMargin = (int) WidgetUtil.dp2pxFloat(mRefer.get(), padding);
		} else {
			params.topMargin = params.bottomMargin = params.topMargin = (int) WidgetUtil.dp2pxFloat(mRefer.get(), padding);
		}
		riv_cover.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
		riv_cover.setBackgroundColor(Color.BLACK);
		riv_cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only one video plays at a time: tapping any cover closes the previous window
				// before opening one for this position.
				if (mVideoWindow != null) {
					mVideoWindow.close();
				}
				mVideoWindow = new VideoWindow(mRefer.get(), v, position);
				mVideoWindow.setUrl(url);
				mVideoWindow.play();
			}
		});
		riv_cover.setUrl(cover);
		riv_cover.setLayoutParams(params);
		return v;
	}

	public VideoWindow getVideoWindow() {
		return mVideoWindow;
	}

	private View addProduct(AritcleProductInfo info) {
		return new ProductView(mRefer.get(), info, mCallBack);
	}

	private View addFlyGiftButton(String title, String intro) {
		// Each call overwrites these fields, so they always refer to the most recently built gift
		// block.
		mFlyGiftView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_news_detail_flygitf, null);
		tv_flygift_title = (TextView) mFlyGiftView.findViewById(R.id.tv_news_detail_flygift_title);
		tv_flygift_subTitle = (TextView) mFlyGiftView.findViewById(R.id.tv_news_detail_flygift_subTitle);
		btn_flygift = (ImageView) mFlyGiftView.findViewById(R.id.btn_news_detail_flygift);

		ImageLoader.getInstance().displayImage("drawable://2130837636", btn_flygift);

		tv_flygift_title.setText(title);
		tv_flygift_subTitle.setText(intro);
		btn_flygift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 跳转到赠送页面
				mRefer.get().toActivity(RecommandGiftActivity.class, null);
			}
		});
		return mFlyGiftView;
	}

	private View addAudioView(String title, String time, String path, int position) {
		// Each audio block keeps one MediaView, built from its own source and title the first time
		// the block is shown, so a rebuilt row keeps its player.
		MediaView mediaView = mMediaViews.get(position);
		if (mediaView == null) {
			mediaView = new MediaView(mRefer.get());
			mediaView.setMediaSource(path);
			mediaView.setTitle(title);
			// The cache is keyed by position only, so if the list changes, the player built for
			// the old block stays at that position.
			mMediaViews.put(position, mediaView);
		}
		return mediaView;
	}

	/**
	 * HashMap.values returns a live view, so the owner sees players added later and can stop every
	 * one of them.
	 */
	public Collection<MediaView> getMediaViews() {
		return mMediaViews.values();
	}

}
