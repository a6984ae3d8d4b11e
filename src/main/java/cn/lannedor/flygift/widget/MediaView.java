/*
 * Plays one audio source with a play/stop button, a title, a total-time label and a progress bar.
 * setMediaSource gives the path to a single MediaPlayer. A click prepares the player
 * asynchronously, and onPrepared calls start. start begins playback and launches a thread that
 * posts a tick to mHandler every 500 ms; each tick copies the position and duration into the bar
 * and the label. Completion and errors restore the idle look and reload the same path, so the next
 * click can prepare again.
 */
package cn.lannedor.flygift.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.obnenor.fans.mall.R;

import java.io.IOException;

public class MediaView extends FrameLayout{

	private ImageButton ibtn_control = null;
	private TextView tv_title = null;
	private TextView tv_all_time = null;
	private ProgressBar sb_progress = null;

	private MediaPlayer mMediaPlayer = null;
	private Thread mThread = null;

	/**
	 * Kept so that completion can load the same source again after a reset.
	 */
	private String mPath = null;
	private String mTitle = null;
	
	public MediaView(Context context){
		this(context,null);
	}
	public MediaView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public MediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}
	
	private void initView(){
		View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_news_detail_media, null);
		ibtn_control = (ImageButton) view.findViewById(R.id.ibtn_media_control);
		tv_title = (TextView) view.findViewById(R.id.tv_media_play_title);
		tv_all_time= (TextView) view.findViewById(R.id.tv_media_total_time);
		sb_progress = (ProgressBar) view.findViewById(R.id.progress_media);
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// On prepare, clear the spinner set by the click, replace the "prepared" text with
				// the title, and begin playback.
				sb_progress.setIndeterminate(false);
				tv_title.setText(mTitle);
				start();
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				resetViewState();
				// A completed player cannot be prepared again directly, so it is reset to idle and
				// given mPath again; the next click's prepareAsync then works.
				try {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what,
					int extra) {
				// Returning false makes MediaPlayer also call the completion listener, so an error
				// also resets the player and reloads mPath.
				resetViewState();
				return false;
			}
		});
		ibtn_control.setOnClickListener(listener);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		addView(view);
	}
	
	public void setMediaSource(String path){
		// An empty path or a released player is ignored; the path is stored before setDataSource
		// so completion can reuse it.
		if(!TextUtils.isEmpty(path) && mMediaPlayer != null){
			try {
				mPath = path;
				mMediaPlayer.setDataSource(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setTitle(String title){
		this.mTitle = title;
		tv_title.setText(title);
	}

	OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				if (mMediaPlayer != null) {

					// Stop leaves the player stopped, a state from which the else branch's
					// prepareAsync is allowed, so playing after a stop prepares the same source
					// again.
					if (mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
						ibtn_control.setImageResource(R.drawable.ic_media_minu_play);
					}else{
						sb_progress.setIndeterminate(true);
						tv_title.setText(R.string.prepared);
						mMediaPlayer.prepareAsync();
					}

				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	};
	
	private void resetViewState(){
		sb_progress.setEnabled(false);
		sb_progress.setIndeterminate(false);
		sb_progress.setProgress(0);
		tv_all_time.setText("00:00");
		tv_title.setText(mTitle);
		ibtn_control.setImageResource(R.drawable.ic_media_minu_play);
	}

	public void stop() {
		if(mMediaPlayer != null){
			mMediaPlayer.stop();
			resetViewState();
		}
	}

	/**
	 * The player is released when the view leaves a screen that is going away (finished, or rebuilt
	 * for a new configuration). A list that only scrolls the row away keeps it for its return.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Context context = getContext();
		if(mMediaPlayer != null && context instanceof Activity
				&& (((Activity) context).isFinishing() || ((Activity) context).isChangingConfigurations())){
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void start() {

		// Ignored while already playing, so a second call starts no extra polling thread.
		if (!mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			if (mThread != null) {
				mThread.interrupt();
			}

			mThread = new Thread(playingTask);
			mThread.start();
			ibtn_control.setImageResource(R.drawable.ic_media_minu_pause);
			sb_progress.setEnabled(true);
		}
	}

	Runnable playingTask = new Runnable() {

		@Override
		public void run() {

			// Polls until the player stops or is released, posting message 0 each pass so the
			// handler's thread reads the position.
			while (mMediaPlayer != null && mMediaPlayer.isPlaying()) {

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
	 * This Handler uses the Looper of the thread that builds the view, so progress updates run
	 * there rather than on the polling thread.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				// A tick posted before the player was released has nothing to show.
				if(mMediaPlayer == null) break;
				sb_progress.setMax(mMediaPlayer.getDuration());
				sb_progress.setProgress(mMediaPlayer.getCurrentPosition());
				tv_all_time.setText(getTimeText(mMediaPlayer.getDuration()));
				break;
			}

		}
	};

	/**
	 * Splits milliseconds into hours, minutes and seconds, and shows hours only when they are
	 * non-zero. For 3725000 ms: hour 1, minutes 125000/60000 = 2, seconds 5000/1000 = 5, giving
	 * 01:02:05. For 125000 ms the result is 02:05.
	 */
	private String getTimeText(long time) {
		int hour = (int) time / (1000 * 60 * 60);
		int miu = (int) (time % (1000 * 60 * 60)) / (1000 * 60);
		int sec = (int) time % (1000 * 60) / 1000;

		return hour > 0 ? String.format("%02d:%02d:%02d", hour, miu, sec)
				: String.format("%02d:%02d", miu, sec);
	}

}
