/*
 * An embedded video player: it inflates a layout holding a VideoView, a cover, a play button, a
 * seek bar, time labels and a scale button. play, pause, resume and stop switch the play button
 * and the isPlay flag; while isPlay is true, a background thread sends a message every 500 ms, and
 * mHandler then updates the seek bar and the time labels from the VideoView. The scale button
 * switches between full-screen landscape and the saved window attributes in portrait, and
 * backPrimaryState always restores the latter. Both paths use mActivity, which only the Activity
 * constructor sets.
 */
package cn.lannedor.flygift.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.obnenor.fans.mall.R;

public class VideoPlayView extends FrameLayout {

	private String mUrl = null;
	private boolean isPlay = false;
	private Activity mActivity = null  ;
	private WindowManager.LayoutParams mOldParams = null ;
	private VideoView videoView = null;
	private TextView 
	tv_play_time = null ,/*当前播放时间 */
	tv_total_time = null;/*总时长*/
	private SeekBar sb_video = null ;/*进度条*/
	private ImageButton btn_scale = null; /* 放大缩小按钮*/
	private ImageView iv_play_control = null ; /* 视频播放时的按钮*/
	private boolean isFullScrean = false;/*屏幕是否全屏*/
	
	private RelativeLayout 
	rl_control = null,   /*视频控制视图*/
	rl_cover = null;  /*封面视图*/
	
	/**
	 * The only constructor that sets mActivity; views built through the other constructors leave
	 * it null for the scale button and backPrimaryState.
	 */
	public VideoPlayView(Activity context) {
		this(context , null );
		mActivity = context ;
	}
	
	public VideoPlayView(Context context, AttributeSet attrs) {
		this(context, attrs , 0);
	}
	
	public VideoPlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_news_detail_video, null);
		rl_cover = (RelativeLayout) view.findViewById(R.id.rl_cover);
		rl_control = (RelativeLayout) view.findViewById(R.id.rl_video_contronl);
		videoView = (VideoView) view.findViewById(R.id.videoview);
		tv_play_time = (TextView) view.findViewById(R.id.tv_video_play_time);
		tv_total_time = (TextView) view.findViewById(R.id.tv_video_total_time);
		sb_video = (SeekBar) view.findViewById(R.id.seekbar_video);
		btn_scale = (ImageButton) view.findViewById(R.id.ibtn_video_scale);
		iv_play_control = (ImageView) view.findViewById(R.id.iv_video_play);
		iv_play_control.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The one button starts or pauses depending on whether the video is playing now.
				if(!videoView.isPlaying()){
					resume();
				}else{
					pause();
				}	
			}
		});
		btn_scale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A copy of the window attributes is captured on the first toggle and reused for
				// every later restore; the live object changes with the flags set below.
				if(mOldParams == null){
					mOldParams = new WindowManager.LayoutParams();
					mOldParams.copyFrom(mActivity.getWindow().getAttributes());
				}
				if(!isFullScrean){
					mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					setLayoutParams(params);
					isFullScrean = true;
				}else{
					if(mOldParams == null)
						mOldParams = new WindowManager.LayoutParams(-1, -1);
					mActivity.getWindow().setAttributes(mOldParams);
					mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					setLayoutParams(params);
					isFullScrean = false;
				}	
			}
		});
		sb_video.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the touch is released; progress is in milliseconds because
				// mHandler sets the maximum to getDuration.
				videoView.seekTo(seekBar.getProgress());
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {		
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		addView(view);
	}
	/**
	 * 返回原始界面
	 */
	public void backPrimaryState(){
		if(mOldParams == null)
			mOldParams = new WindowManager.LayoutParams(-1, -1);
		mActivity.getWindow().setAttributes(mOldParams);
		mActivity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		isFullScrean = false;
	}
	
	public void setUrl(String url){
		mUrl = url ;
	}
	
	/**
	 * Polls until isPlay turns false; each play or resume starts a new thread running this loop.
	 */
	Runnable palyingTask = new Runnable() {
		@Override
		public void run() {
			while(isPlay ){
				mHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Built without a Looper argument, so it handles messages on the thread that created the view,
	 * where touching the views is allowed. The labels show raw milliseconds, e.g. 83500.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				sb_video.setMax(videoView.getDuration());
				tv_play_time.setText(videoView.getCurrentPosition() + "");
				sb_video.setProgress(videoView.getCurrentPosition());
				tv_total_time.setText(videoView.getDuration() + "");
				break;
			default:
				break;
			}
		};
	};
	public void play(){
		// mUrl must be set first; the URI is set again on every play() call. After stop(), resume()
		// comes here too.
		videoView.setVideoURI(Uri.parse(mUrl));
		iv_play_control.setVisibility(View.GONE);
		videoView.start();
		rl_cover.setBackgroundColor(Color.TRANSPARENT);
		tv_play_time.setText("0");
		isPlay = true;
		new Thread(palyingTask).start();
	}
	
	/**
	 * Shows the play button over a black cover and ends polling; a later resume goes through play,
	 * since the VideoView then has no duration.
	 */
	public void stop(){
		iv_play_control.setVisibility(View.VISIBLE);
		iv_play_control.setImageResource(R.drawable.ic_video_play);
		rl_cover.setBackgroundColor(Color.BLACK);
		isPlay = false;
		videoView.stopPlayback();
	}
	
	
	/**
	 * Setting isPlay false ends the polling loop after its current 500 ms sleep.
	 */
	public void pause(){
		isPlay = false;
		iv_play_control.setVisibility(View.VISIBLE);
		iv_play_control.setImageResource(R.drawable.ic_video_play);
		videoView.pause();
	}
	
	public void resume(){
		// Nothing opened yet (play() never called, or stop() since): play from the start.
		if(videoView.getDuration() == -1 && mUrl != null){
			play();
			return;
		}
		iv_play_control.setVisibility(View.GONE);
		videoView.start();
		isPlay = true;
		new Thread(palyingTask).start();
	}
	
	public boolean getFullScreen(){
		return isFullScrean;
	}
}
