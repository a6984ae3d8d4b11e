/*
 * A full-screen dialog that records audio through SoundMeter into a temporary .amr file created in
 * the constructor. It shows the time left of a three-minute limit and an image for the input
 * level. show() starts the recorder, and the listener callbacks set isRecording, start the
 * countdown and send level messages to mHandler. The close button, stop button, a tap on the root
 * view, the back key and the timeout each stop the recorder and dismiss the dialog. Callers use
 * getSoundMeter and isRecorded afterwards.
 */
package cn.lannedor.flygift.user;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.tools.SoundMeter;

import java.io.File;
import java.io.IOException;

public class RecordDialog extends Dialog {
    /**
     * Recording limit in milliseconds: 180000 ms is 3 minutes.
     */
    private static final long MAX_TIME=180000;
    private ImageView iv_close=null,iv_state=null;
    private Button btn_stop=null;
    private SoundMeter mSoundMeter=null;
    private TextView tv_time;
    private File mTempFile=null;
    private boolean isRecording=false;
    /**
     * Stays 0 until beginRecorder reports a normal start, then holds the wall-clock start time in
     * milliseconds. isRecorded reads it.
     */
    private long mStartTime=0;
    private BaseActivity mActivity=null;
    View.OnClickListener listener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // Close clears the start time so isRecorded returns false, while the stop button
                // keeps it so the recording counts.
                case R.id.iv_record_close:
                    if(mSoundMeter!=null)mSoundMeter.stop();
                    mStartTime=0;
                    dismiss();
                    mStartTime=0;
                    break;
                case R.id.btn_record_stop:
                    if(mSoundMeter!=null)mSoundMeter.stop();
                    dismiss();
                    break;
            }
        }
    };
    public RecordDialog(BaseActivity context){
        super(context, R.style.Mydialog);
        mActivity=context;
        mSoundMeter=new SoundMeter();
        try {
            // One temp file per dialog instance. Each show() records into the same path.
            mTempFile=File.createTempFile("leave_record", ".amr");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view= LayoutInflater.from(getContext()).inflate(R.layout.dialog_record, null);
        setContentView(view);
        initView();
        // A tap on the root view stops the recorder and dismisses the dialog, as the stop button
        // does.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSoundMeter!=null)mSoundMeter.stop();
                dismiss();
            }
        });
    }
    private void initView(){
        // The dialog cannot be closed by touching outside it, and MATCH_PARENT for both sides
        // makes it fill the screen.
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params=getWindow().getAttributes();
        params.width= ViewGroup.LayoutParams.MATCH_PARENT;
        params.height=ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setLayout(params.width,params.height);
        getWindow().setAttributes(params);
        btn_stop=(Button)findViewById(R.id.btn_record_stop);

        iv_state =(ImageView)findViewById(R.id.iv_record_state);
        iv_close=(ImageView)findViewById(R.id.iv_record_close);
        tv_time=(TextView)findViewById(R.id.tv_record_time);
        btn_stop.setOnClickListener(listener);
        iv_close.setOnClickListener(listener);
    }

    @Override
    public void show() {
        super.show();
        if(mSoundMeter!=null) {
            // Cleared so isRecorded stays false until the recorder confirms it has started.
            mStartTime=0;
            mSoundMeter.start(mTempFile.getPath());
            mSoundMeter.setRecorderListener(recorderListener);
        }
    }

    SoundMeter.IRecorderListener recorderListener=new SoundMeter.IRecorderListener() {
        @Override
        public void beginRecorder(boolean isNormal) {
            // If isNormal is false, the countdown never starts and level updates are ignored.
            isRecording=isNormal;
            if(isRecording) {
                mStartTime=System.currentTimeMillis();
                updateTime();
            }
        }
        @Override
        public void updateMicStatus(double value) {
            if(isRecording){
                if(value>0){
                    // The level divided by 6 picks the image. For example, 20 gives 3, so
                    // ic_record_state_3 is shown. Values of 36 or more give 6 or higher, which no
                    // case handles, so the image stays as it was.
                    int state=(int)(value/6);
                    mHandler.sendEmptyMessage(state);
                }else{
                    mHandler.sendEmptyMessage(0);
                }
            }
        }

        @Override
        public void stopRecorder() {
            isRecording=false;
        }
    };
    /**
     * 录音状态处理类
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:iv_state.setImageResource(R.drawable.ic_record_state_0);break;
                case 1:iv_state.setImageResource(R.drawable.ic_record_state_1);break;
                case 2:iv_state.setImageResource(R.drawable.ic_record_state_2);break;
                case 3:iv_state.setImageResource(R.drawable.ic_record_state_3);break;
                case 4:iv_state.setImageResource(R.drawable.ic_record_state_4);break;
                case 5:iv_state.setImageResource(R.drawable.ic_record_state_5);break;
            }
        }
    };
    Runnable timeRunner=new Runnable() {
        @Override
        public void run() {
            updateTime();
        }
    };

    /**
     * 更新所剩的录音时间
     */
    private void updateTime(){
        if(isRecording){
            // Time left equals the limit minus the time elapsed. For example, after 65500 ms,
            // space is 114500, which is 1 minute and 54 seconds, shown as "01:54".
            long space=MAX_TIME-(System.currentTimeMillis()-mStartTime);
            if(space>0){
                long miute=space/(60*1000);
                long second=space%(60*1000)/1000;
                tv_time.setText(String.format("%02d:%02d", miute,second));
                // Re-runs once a second through timeRunner while isRecording. stopRecorder clears
                // that flag and ends the loop.
                mHandler.postDelayed(timeRunner,1000);
            }else{
                mSoundMeter.stop();
                dismiss();
            }
        }
    }
    @Override
    public void cancel() {
        // The back key cancels the dialog: the recorder stops first, as with the stop button.
        if(mSoundMeter!=null)mSoundMeter.stop();
        super.cancel();
    }
    public SoundMeter getSoundMeter(){
        return mSoundMeter;
    }
    public boolean isRecorded(){
        // True once beginRecorder has stored a real start time; it is false after show() resets
        // the time or after the close button clears it.
        return mStartTime>500;
    }
}
