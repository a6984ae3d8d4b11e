/*
 * Records microphone audio to an AMR file on a background thread, plays audio files back, and
 * reports progress through an IRecorderListener. start(name) creates and prepares a MediaRecorder
 * and uses the Handler to tell the listener whether preparation was quick. It then begins a
 * polling loop that turns the current peak amplitude into a decibel figure every 100 ms. stop and
 * pause both stop and release the recorder and clear the field, so a later start(name) builds a
 * new one. The listener starts as an empty implementation until setRecorderListener replaces it.
 */
package cn.lannedor.flygift.tools;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.lannedor.tools.DLog;

import java.io.IOException;

public class SoundMeter implements MediaPlayer.OnCompletionListener {

	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * Running average, updated only by getAmplitudeEMA and reset to 0 when a new recording starts.
	 */
	private double mEMA = 0.0;
	/**
	 * Recording limit in milliseconds: 3 × 60 × 1000 = 180,000, passed to setMaxDuration.
	 */
	public static final int MAX_LENGTH = 3 * 60 * 1000;
	private String filePath;
	String TAG = ".doctor.voice;SoundMeter";

	private IRecorderListener recorderListener = new IRecorderListener() {

		@Override
		public void updateMicStatus(double volume) {

		}

		@Override
		public void beginRecorder(boolean isNormal) {

		}

		@Override
		public void stopRecorder() {

		}
	};

	public void setRecorderListener(IRecorderListener recorderListener) {
		this.recorderListener = recorderListener;
	}

	/**
	 * msg.what carries the preparation time in ms, or 0 once recording has started; values below
	 * 500 report a normal start.
	 */
	Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			recorderListener.beginRecorder(msg.what < 500);
		}
	};

	/**
	 * 开始录音
	 * 
	 * @param name
	 */
	public void start(final String name) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// filePath is set from the background thread, so getFilePath may return the
				// previous value until this runs.
				filePath = name;
				if (mRecorder == null) {
					try {
						long time = System.currentTimeMillis();
						mRecorder = new MediaRecorder();
						mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
						mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
						mRecorder.setMaxDuration(MAX_LENGTH);
						mRecorder.setOutputFile(filePath);
						long temp = System.currentTimeMillis();
						DLog.i(TAG, "Set 耗时：" + (temp - time));
						mRecorder.prepare();
						long record_start_time = System.currentTimeMillis();
						DLog.i(TAG, "prepare 耗时：" + (record_start_time - temp));
						// If prepare took more than 500 ms the recorder is not started: the
						// listener receives false, and the prepared recorder stays in mRecorder.
						if (record_start_time - temp > 500) {
							handle.sendEmptyMessage((int) (record_start_time - temp));
						} else {
							mRecorder.start();
							long record_end_time = System.currentTimeMillis();
							DLog.i(TAG, "start 耗时：" + (record_end_time - record_start_time));
							mEMA = 0.0;
							handle.sendEmptyMessage(0);
							updateMicStatus();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
						DLog.e( TAG+" IllegalStateException ", e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						DLog.e( TAG+" Exception ", e.getMessage());
					}
				} else {
					// An existing recorder is restarted; a failure stops and releases it, but the
					// listener is still sent 0, which reads as a normal start.
					try {
						mRecorder.start();
						updateMicStatus();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						stop();
					} catch (Exception e) {
						e.printStackTrace();
						stop();
					}
					handle.sendEmptyMessage(0);
				}
			}
		}).start();

	}

	/**
	 * 播放音频
	 * 
	 * @param filePath
	 */
	public void play(String filePath) {
		try {
			if (mPlayer.isPlaying())
				mPlayer.stop();
			// reset returns the player to idle so a new data source can be set; on failure it is
			// reset again so the next play call starts from idle.
			mPlayer.reset();
			mPlayer.setDataSource(filePath);
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			DLog.e(TAG, e.getMessage());
			mPlayer.reset();
		} catch (IOException e) {
			e.printStackTrace();
			DLog.e(TAG, e.getMessage());
			mPlayer.reset();
		}
	}

	public String getFilePath() {
		return filePath;
	}

	public void stop() {
		try {
			if (mRecorder != null) {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				if (recorderListener != null)
					recorderListener.stopRecorder();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// If stop threw, the recorder is still released and the field cleared, so the next
			// start(name) builds a new recorder.
			if (mRecorder != null) {
				mRecorder.release();
			}
			mRecorder = null;
		}

	}

	/**
	 * Performs the same stop, release and clear as stop, so recording resumes only through
	 * start(name), not start().
	 */
	public void pause() {
		try {
			if (mRecorder != null) {
				mRecorder.stop();
				if (recorderListener != null)
					recorderListener.stopRecorder();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mRecorder != null) {
				mRecorder.release();
			}
			mRecorder = null;
		}

	}

	/**
	 * Restarts only an existing recorder and resumes polling; after stop or pause the field is
	 * null and this does nothing.
	 */
	public void start() {
		try {
			if (mRecorder != null) {
				mRecorder.start();
				updateMicStatus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getAmplitude() {
		if (mRecorder != null) {
			// Divides the recorder's peak amplitude since the previous read by 2700.0.
			return (mRecorder.getMaxAmplitude() / 2700.0);
		} else
			return 0;

	}

	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		DLog.i(TAG, "" + amp);
		// Weights the new sample by 0.6 and the old average by 0.4; e.g. from 0, an amplitude of
		// 2.0 gives 1.2, and another 2.0 gives 1.68.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;

		return mEMA;
	}

	static final private double EMA_FILTER = 0.6;

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	private final Handler mHandler = new Handler();
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	private int BASE = 600;
	private int SPACE = 100;// 间隔取样时间

	/**
	 * 更新话筒状态
	 * 
	 */
	private void updateMicStatus() {
		if (mRecorder != null) {

			// Integer division by BASE, then 20·log10. A peak of 6000 gives ratio 10 and 20 dB,
			// while a ratio of 0 or 1 reports 0.
			int ratio = mRecorder.getMaxAmplitude() / BASE;
			int db = 0;// 分贝
			if (ratio > 1)
				db = (int) (20 * Math.log10(ratio));

			if (recorderListener != null) recorderListener.updateMicStatus(db);
			// Reschedules itself every SPACE ms; the loop ends once mRecorder becomes null.
			mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
		}
	}

	public interface IRecorderListener {
		/**
		 * 更新话筒状态
		 * 
		 */
		public void updateMicStatus(double volume);

		/**
		 * 开始录音
		 * 
		 * @param isNormal
		 */
		public void beginRecorder(boolean isNormal);

		/**
		 * 停止录音
		 * 
		 */
		public void stopRecorder();
	}

}
