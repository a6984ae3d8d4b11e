/*
 * Plays a video in an overlay window laid over a source view, usually a list item, and keeps it
 * there until it closes. The constructor measures the source view, initWindow turns that into
 * window layout params, and initWindowView inflates the player, adds it to the WindowManager at
 * once and wires its listeners. After setUrl, play starts the VideoView and a background loop that
 * posts message 0 every 500 ms; the handler answers by refreshing the seek bar and time labels,
 * and message 2 hides the controls. The scale button switches between the floating box and a
 * landscape fullscreen window, while updatePosition follows scrolling and closes the window once
 * the item leaves the visible range.
 */
package cn.lannedor.flygift.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import cn.obnenor.fans.mall.R;

import com.lannedor.tools.DLog;
import com.lannedor.tools.SystemBarTintManager;

/**
 * One instance serves one source view. After close it cannot show again, so a new video needs a
 * new instance.
 */
public class VideoWindow {
    private WindowManager mWindowManager = null;
    private WindowManager.LayoutParams mParams = null;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mStartX = 0;
    private int mStartY = 0;
    private Context mCxt = null;
    private String mUrl = null;
    private boolean isPlay = false;
    private boolean isFullScrean = false;
    private View mSourceView = null;
    private boolean isClose = false;
    private SystemBarTintManager mTintBar = null;
    /**
     * Holds the caller's position plus 2; getPosition takes the 2 off again. updatePosition
     * compares the stored value directly, so position 3 is stored as 5 and the window closes once
     * firstPosition > 5 or lastPosition < 5.
     */
    private int mPosition = -1;

    public VideoWindow(Context contex, View view, int position) {
        this.isClose = false;
        this.mCxt = contex;
        this.mSourceView = view;
        this.mPosition = position + 2;
        int[] location = new int[2];
        mSourceView.getLocationInWindow(location);
        mTintBar = new SystemBarTintManager((Activity) contex);
        mStartX = location[0];
        // The y offset drops the status bar height from the window location: a view at window y
        // 400 with a 60 px bar gives 340.
        mStartY = location[1] - mTintBar.getConfig().getStatusBarHeight();
        mHeight = view.getHeight();
        mWidth = view.getWidth();
        // Order matters: initWindow reads the start point and size set above, and initWindowView
        // needs the WindowManager and params that initWindow creates.
        initWindow();
        initWindowView();
    }

    /**
     * Only changes the view that updatePosition reads; the overlay stays where it is until the
     * next updatePosition call.
     */
    public void setSourceView(View view) {
        mSourceView = view;
    }

    public int getPosition() {
        return mPosition - 2;
    }

    /**
     * Must run before initWindowView, which adds the view with these params, and after the start
     * point and size are set.
     */
    public void initWindow() {
        mWindowManager = (WindowManager) mCxt.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams();
        // 设置window type
        mParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // 设置图片格式，效果为背景透明
        mParams.format = PixelFormat.TRANSPARENT;
        // Not focusable, so key input keeps going to the activity; no limits lets the overlay
        // extend past the screen edges.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        mParams.x = mStartX;
        mParams.y = mStartY;
        mParams.width = mWidth;
        mParams.height = mHeight;
    }

    private VideoView videoView = null;
    private TextView tv_play_time = null;
    private TextView tv_total_time = null;
    private SeekBar sb_video = null;
    private ImageButton btn_scale = null;
    private ImageView iv_play_control = null;
    private RelativeLayout rl_control = null;
    private RelativeLayout rl_cover = null;
    private View mView = null;
    private ProgressBar mProgressBar = null;
    private ImageButton btn_playAndPause = null;

    private void initWindowView() {
        View view = LayoutInflater.from(mCxt).inflate(R.layout.layout_news_detail_video, null);
        mView = view;
        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_video_load);
        rl_cover = (RelativeLayout) view.findViewById(R.id.rl_cover);
        rl_control = (RelativeLayout) view.findViewById(R.id.rl_video_contronl);
        videoView = (VideoView) view.findViewById(R.id.videoview);
        tv_play_time = (TextView) view.findViewById(R.id.tv_video_play_time);
        tv_total_time = (TextView) view.findViewById(R.id.tv_video_total_time);
        sb_video = (SeekBar) view.findViewById(R.id.seekbar_video);
        btn_scale = (ImageButton) view.findViewById(R.id.ibtn_video_scale);
        iv_play_control = (ImageView) view.findViewById(R.id.iv_video_play);
        btn_playAndPause = (ImageButton) view.findViewById(R.id.ibtn_video_control);

        // The overlay is attached here, before any video is set, and only close removes it.
        mWindowManager.addView(view, mParams);
        btn_scale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going fullscreen swaps the display's width and height because the window asks
                // for landscape: on a 1080x1920 portrait display the window becomes 1920 wide and
                // 1080 tall at 0,0.
                if (!isFullScrean) {
                    mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    mParams.width = mCxt.getResources().getDisplayMetrics().heightPixels;
                    mParams.height = mCxt.getResources().getDisplayMetrics().widthPixels;
                    mParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    mParams.x = 0;
                    mParams.y = 0;
                    Activity activity =  (Activity) mCxt;
                    // The activity's own window also gets the fullscreen flag, and it is cleared
                    // again on the way back.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mWindowManager.updateViewLayout(mView, mParams);
                    isFullScrean = true;
                    btn_scale.setImageResource(R.drawable.ic_video_float);

                } else {
                    // Restores the saved floating geometry, the same steps as toBackFloating plus
                    // the icon change.
                    mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    mParams.width = mWidth;
                    mParams.height = mHeight;
                    mParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    mParams.x = mStartX;
                    mParams.y = mStartY;
                    Activity activity =  (Activity) mCxt;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mWindowManager.updateViewLayout(mView, mParams);
                    btn_scale.setImageResource(R.drawable.ic_video_full);
                    isFullScrean = false;
                }
            }
        });

        sb_video.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks only when the drag ends. The handler sets max to the duration, so progress is
            // in milliseconds.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());
            }
        });

        rl_cover.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Shows the controls and schedules a hide after 3 s only if they are hidden, so
                // touches while visible add no extra hides. Returning false lets the touch go on
                // to other handlers.
                if (rl_control.getVisibility() != View.VISIBLE) {
                    rl_control.setVisibility(View.VISIBLE);
                    iv_play_control.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(2, 3000);
                }
                return false;
            }
        });

        iv_play_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves fullscreen first so the activity gets its flags and orientation back,
                // then closes the window.
                if (getFullScreen()) {
                    toBackFloating();
                }
                close();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once prepared, the cover turns see-through and the loading spinner shown by play
                // goes away.
                rl_cover.setBackgroundColor(Color.TRANSPARENT);
                mProgressBar.setVisibility(View.GONE);
                btn_playAndPause.setImageResource(R.drawable.ic_video_mini_stop);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Finishing the video closes the window for good.
                rl_cover.setBackgroundColor(Color.BLACK);
                close();
            }
        });
        btn_playAndPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decides by asking the VideoView, not isPlay. Resuming starts a new polling
                // thread.
                if (videoView.isPlaying()) {
                    pause();
                    btn_playAndPause.setImageResource(R.drawable.ic_video_mini_play);
                } else {
                    resume();
                    btn_playAndPause.setImageResource(R.drawable.ic_video_mini_stop);
                }
            }
        });
    }

    /**
     * updateViewLayout throws IllegalArgumentException when the view is no longer attached to the
     * WindowManager; that case is only logged.
     */
    public void toBackFloating() {
        try {
            mParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            mParams.width = mWidth;
            mParams.height = mHeight;
            mParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            mParams.x = mStartX;
            mParams.y = mStartY;
            Activity activity =  (Activity) mCxt;
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mWindowManager.updateViewLayout(mView, mParams);
            isFullScrean = false;
        } catch (IllegalArgumentException ex) {
            DLog.e(ex.getMessage());
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * setUrl must be called first. The spinner stays until onPrepared hides it.
     */
    public void play() {
        videoView.setVideoURI(Uri.parse(mUrl));
        videoView.start();
        mProgressBar.setVisibility(View.VISIBLE);

        tv_play_time.setText("0");
        isPlay = true;
        // The polling thread runs as long as isPlay is true; pause, stop and close end it.
        new Thread(palyingTask).start();
        // Controls hide 3 s after playback starts.
        mHandler.sendEmptyMessageDelayed(2, 3000);
    }

    public void updatePosition(int firstPosition, int lastPosition) {

        // Tracks the source view only while open and floating, and only when its x is above 5;
        // otherwise the overlay keeps its last place.
        if (!isClose && !isFullScrean) {
            int[] location = new int[2];
            mSourceView.getLocationInWindow(location);
            if (location[0] > 5 && !isFullScrean) {
                mStartX = location[0];
                mStartY = location[1] - mTintBar.getConfig().getStatusBarHeight();

                mParams.x = mStartX;
                mParams.y = mStartY;
                mWindowManager.updateViewLayout(mView, mParams);
            }

        }
        // Runs even when fullscreen or already closed; close ignores repeat calls.
        if (firstPosition > mPosition || mPosition > lastPosition) {
            close();
        }

    }

    public void stop() {
        // The cover goes black again and clearing isPlay ends the polling loop at its next check,
        // within about 500 ms.
        rl_cover.setBackgroundColor(Color.BLACK);
        isPlay = false;
        videoView.stopPlayback();
    }

    public void pause() {
        isPlay = false;
        videoView.pause();
    }

    public void resume() {
        videoView.start();
        isPlay = true;
        new Thread(palyingTask).start();
    }

    /**
     * Turns milliseconds into mm:ss, adding hours only when there is at least one: 3,725,000 gives
     * 1 h, 2 min, 5 s, so "01:02:05", and 65,000 gives "01:05".
     */
    private String getTimeText(long time) {
        String result = "";
        int hour = (int) time / (1000 * 60 * 60);
        int miu = (int) (time % (1000 * 60 * 60))/(1000 * 60);
        int sec = (int) time % (1000 * 60) / 1000;

        if (hour > 0)
            result = String.format("%02d:%02d:%02d", hour, miu, sec);
        else
            result = String.format("%02d:%02d", miu, sec);
        return result;
    }

    /**
     * Runs off the UI thread and only posts messages; all view reads and writes happen in
     * mHandler.
     */
    Runnable palyingTask = new Runnable() {
        @Override
        public void run() {
            while (isPlay) {
                mHandler.sendEmptyMessage(0);
                try {
                    // An interrupt is printed and the loop goes on while isPlay holds.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Created without a Looper argument, so it handles messages on the thread that built this
     * window. Code 0 refreshes progress and times, and code 2 hides the controls.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Max is reset to the duration on every tick, so seek bar units stay in
                    // milliseconds.
                    sb_video.setMax(videoView.getDuration());
                    tv_play_time.setText(getTimeText(videoView.getCurrentPosition()));
                    sb_video.setProgress(videoView.getCurrentPosition());
                    tv_total_time.setText(getTimeText(videoView.getDuration()));
                    break;
                case 2:
                    rl_control.setVisibility(View.INVISIBLE);
                    iv_play_control.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    public boolean getFullScreen() {
        return isFullScrean;
    }

    /**
     * Guarded by isClose so a second call does nothing. Once closed, the instance cannot show
     * again. A fullscreen window gives the activity back its flags and orientation first.
     */
    public void close() {
        if (!isClose) {
            if (isFullScrean) {
                toBackFloating();
            }
            // The flag is set before stopping and removing the view, so updatePosition stops
            // moving the window from here on.
            isClose = true;
            stop();
            mWindowManager.removeView(mView);
        }
    }
}
