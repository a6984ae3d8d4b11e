/*
 * Lets the user write a text note and attach one voice recording, then returns both to the calling
 * screen as an activity result. The starting note, audio path and remote file name arrive as
 * extras under the EXTRA_* keys. setMediaInfo switches between the record button and a playback
 * strip, and it builds a fresh MediaPlayer for the current audio path. On confirm, a recording
 * that differs from the one passed in is first uploaded to OSS on a background task that also sets
 * the remote file name; toResult then returns note, name and path. onPause releases the player and
 * onResume rebuilds it.
 */
package cn.lannedor.flygift.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.widget.HeadView;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.AuthenticationType;
import com.alibaba.sdk.android.oss.model.ClientConfiguration;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.model.TokenGenerator;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.lannedor.tools.DLog;
import com.lannedor.tools.MD5;
import com.lannedor.tools.ShowMessage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户留言
 */
public class LeaveCommActivity extends BaseActivity {

    /**
     * 录音组件
     */
    private LinearLayout ll_begin_record = null;
    /**
     * 媒体信息
     */
    private RelativeLayout ll_media = null;
    /**
     * Play/pause button of the playback strip; its icon is reset to "play" whenever a new source
     * is set or playback completes.
     */
    private ImageView iv_media_control = null;
    private ImageView iv_media_close = null;
    private TextView tv_media_time = null;
    /**
     * 留言输入框
     */
    private EditText et_msg = null;
    /**
     * 录音弹窗
     */
    private RecordDialog mRecordDialog = null;
    /**
     * 留言音频
     */
    private String mLeaveAudio = null;
    /**
     * 留言内容
     */
    private String mLeaveMsg = null;
    /**
     * 音频名称
     */
    private String mFileName = null;


    /**
     * 留言内容
     */
    public static final String EXTRA_MSG = "leave:extra_msg";
    /**
     * 留言音频名称
     */
    public static final String EXTRA_NAME = "leave:extra_name";
    /**
     * 留言录音
     */
    public static final String EXTRA_AUDIO = "leave:extra_record";


    /**
     * 播放媒体
     */
    private MediaPlayer mPlayer = null;
    /**
     * 是否已准备就绪
     */
    private boolean isPrepare = false;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_commonts);
        initView();
        // Extras are read after initView so that setMediaInfo can already use the views; an audio
        // path from the caller shows the playback strip straight away.
        getIntentData();
        setMediaInfo();
        if(!TextUtils.isEmpty(mLeaveMsg)){
            et_msg.setText(mLeaveMsg);
        }
    }

    /**
     * 获取页面参数
     */
    private void getIntentData() {
        // Without extras all three fields stay null, so the screen starts with an empty note and
        // the record button.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mLeaveAudio = bundle.getString(EXTRA_AUDIO);
            mLeaveMsg = bundle.getString(EXTRA_MSG);
            mFileName = bundle.getString(EXTRA_NAME);
        }
    }

    private void initView() {
        // This first player is replaced by setMediaInfo, which stops and releases any existing
        // player before creating a new one.
        mPlayer = new MediaPlayer();

        addToolBarSupport();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View view = getLayoutInflater().inflate(R.layout.layout_main_head,null);
        final HeadView headView = new HeadView(view);
        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        headView.iv_left_icon.setVisibility(View.GONE);
        headView.iv_right_icon.setVisibility(View.GONE);
        headView.tv_right_text.setVisibility(View.VISIBLE);
        headView.tv_right_text.setText(R.string.confirm);
        headView.tv_right_text.setTextSize(14);
        headView.tv_right_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Upload only when a recording exists and its path differs from the caller's
                // original; an unchanged or removed recording goes straight to toResult. Example:
                // the caller passes an http URL and the user does not re-record, so the URL and
                // the name from the extras are returned as they were.
                if(!TextUtils.isEmpty(mLeaveAudio) && !mLeaveAudio.equals(getOldAudio())) {
                    uploadAudio();
                }else{
                    toResult();
                }

            }
        });
        headView.tv_title.setText(getString(R.string.add_card_remark));
        /**
         * record components
         */
        ll_begin_record = (LinearLayout) findViewById(R.id.ll_leave_commonts_begin);
        ll_media = (RelativeLayout) findViewById(R.id.rl_leave_commonts_audio);
        iv_media_control = (ImageView) findViewById(R.id.iv_leave_commonts_media);
        iv_media_close = (ImageView) findViewById(R.id.iv_leave_commonts_media_close);
        tv_media_time = (TextView) findViewById(R.id.tv_leave_commonts_media_time);
        /**
         * input
         */
        et_msg = (EditText) findViewById(R.id.et_leave_commonts);

        /**
         * set click method
         */
        ll_begin_record.setOnClickListener(listener);
        ll_media.setOnClickListener(listener);
        iv_media_control.setOnClickListener(listener);
        iv_media_close.setOnClickListener(listener);

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow asks for confirmation only when there is text or audio to lose;
                // only the positive button closes, and any other button keeps the screen open.
                if(!TextUtils.isEmpty(et_msg.getText().toString()) || !TextUtils.isEmpty(mLeaveAudio)){
                    ShowMessage.showDialog(getActivity(),-1,getString(R.string.waring),getString(R.string.cancel_leave_msg),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                finish();
                            }
                        }
                    });

                }else finish();

            }
        });
    }

    /** 录音组件列表监听事件**/
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_leave_commonts_begin:
                    showRecordDialog();
                    break;
                case R.id.iv_leave_commonts_media:
                    // isPrepare becomes true only in onPrepared, so taps before asynchronous
                    // preparation finishes are ignored.
                    if (mPlayer != null && isPrepare) {
                        if (!mPlayer.isPlaying()) {
                            mPlayer.start();
                            iv_media_control.setImageResource(R.drawable.ic_media_record_pause);
                        } else {
                            mPlayer.pause();
                            iv_media_control.setImageResource(R.drawable.ic_media_record_play);
                        }
                    }
                    break;
                case R.id.iv_leave_commonts_media_close:
                    // Clearing both the path and the remote name makes toResult return nulls for
                    // them, and setMediaInfo shows the record button again.
                    mLeaveAudio = null;
                    mFileName = null;
                    setMediaInfo();
                    break;

            }
        }
    };


    /**
     * 显示录音窗
     */
    private void showRecordDialog() {
        // The dialog is created once and reused, while the dismiss listener is set again before
        // each show.
        if (mRecordDialog == null) {
            mRecordDialog = new RecordDialog(getActivity());
        }
        mRecordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mRecordDialog != null) {
                    // Only a completed recording replaces the audio; the remote name is cleared
                    // because a new local file has none until it is uploaded.
                    if (mRecordDialog.isRecorded() && mRecordDialog.getSoundMeter() != null) {
                        mFileName = null;
                        mLeaveAudio = mRecordDialog.getSoundMeter().getFilePath();
                        setMediaInfo();
                    }
                } else {
                    ll_begin_record.setVisibility(View.VISIBLE);
                    ll_media.setVisibility(View.GONE);
                }
            }
        });
        if (!mRecordDialog.isShowing()) {
            mRecordDialog.show();
        }

    }

    /**
     * Runs on the main thread and receives the duration posted from onPrepared, so the label is
     * set there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The duration is in milliseconds and is split into minutes and seconds; e.g.
                    // 125400 gives 2 minutes and 5 seconds, shown as "02:05".
                    int dration = (int) msg.obj;
                    int miu = dration / 60000;
                    int sec = (dration % 60000) / 1000;
                    tv_media_time.setText(String.format("%02d:%02d", miu, sec));
                    break;
            }
        }
    };

    /**
     * 设置媒体信息
     */
    private void setMediaInfo() {
        if (!TextUtils.isEmpty(mLeaveAudio)) {
            ll_begin_record.setVisibility(View.GONE);
            ll_media.setVisibility(View.VISIBLE);
            try {
                // The flag is reset first so play taps are ignored until the new source has been
                // prepared.
                isPrepare = false;
                if (mPlayer != null) {
                    mPlayer.stop();
                    mPlayer.release();
                }
                mPlayer = new MediaPlayer();
                DLog.i("media path:" + mLeaveAudio);
                // A path containing "http:" or "https:" is opened as a Uri with the activity
                // context; anything else is handed over as a plain file path.
                if (mLeaveAudio.contains("http:") || mLeaveAudio.contains("https:")) {
                    mPlayer.setDataSource(getActivity(), Uri.parse(mLeaveAudio));
                } else {
                    mPlayer.setDataSource(mLeaveAudio);
                }
                iv_media_control.setImageResource(R.drawable.ic_media_record_play);
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = 0;
                        msg.obj = mp.getDuration();
                        mHandler.sendMessage(msg);
                        isPrepare = true;
                    }
                });
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        iv_media_control.setImageResource(R.drawable.ic_media_record_play);
                    }
                });
                // prepareAsync returns at once; the duration label and isPrepare change only when
                // onPrepared fires. If setDataSource throws, the strip stays visible but play
                // remains disabled.
                mPlayer.prepareAsync();


            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ll_begin_record.setVisibility(View.VISIBLE);
            ll_media.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the player: a recording shown gets a new one.
        if (mPlayer == null) {
            setMediaInfo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop can throw if the player is not in a stoppable state; the finally block still
        // releases it and nulls the field, which onResume checks to rebuild it.
        try {
            if (mPlayer != null) {
                mPlayer.stop();

            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

    }


    /**
     * Configures the shared ossService before each upload: private ACL, request signing through
     * the token generator below, the device clock in epoch seconds as standard time, 15-second
     * timeouts and up to 50 connections. It is called from doInBackground, so the signing request
     * runs off the main thread.
     */
    @Override
    public void initOssServices() {
        ossService.setApplicationContext(getApplicationContext());
        ossService.setGlobalDefaultHostId("oss-cn-hangzhou.aliyuncs.com");
        ossService.setGlobalDefaultACL(AccessControlList.PRIVATE);

        ossService.setAuthenticationType(AuthenticationType.ORIGIN_AKSK);
        ossService.setGlobalDefaultTokenGenerator(new TokenGenerator() {
            @Override
            public String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders, String resource) {
                // The string to sign puts method, MD5, content type and date each on its own line,
                // followed by the OSS headers with the resource appended directly; it is sent to
                // the server to be signed.
                String content = httpMethod + "\n" + md5 + "\n" + type + "\n" + date + "\n" + ossHeaders + resource;
                return generator(content);
            }
        });
        ossService.setCustomStandardTimeWithEpochSec(System.currentTimeMillis() / 1000);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConnections(50); // 最大并发请求数
        ossService.setClientConfiguration(conf);
    }

    /**
     * 远程签名获取
     *
     * @param content
     * @return
     */
    private String generator(String content) {
        // Posts the content as a UTF-8 form field and, on HTTP 200, returns the "data" field of
        // the JSON reply. Any other status or an IO error returns null; a body that is not JSON or
        // lacks "data" is returned as raw text.
        String url = "http://api.shop.example/index.php?m=Socketv2&a=getToken";
        HttpPost httpRequest = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("content", content));
        String strResult = null;
        try {
            HttpEntity httpentity = new UrlEncodedFormEntity(params, "utf-8");
            httpRequest.setEntity(httpentity);
            // 请求httpClient ， 取得 httpResponse
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse httpResponse = httpclient.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                try {
                    strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                    try {
                        JSONObject json = new JSONObject(strResult);
                        strResult = json.getString("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * Rereads the caller's original audio extra, which mLeaveAudio may since have replaced; the
     * confirm button compares the two to detect a new recording.
     */
    private String getOldAudio(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
          return  bundle.getString(EXTRA_AUDIO);
        }
        return  null;
    }
    /**
     * 上传录音文件到OSS
     */
    private void uploadAudio() {
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (mLoadDialog != null) {
                    mLoadDialog.show();
                    mLoadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the loading dialog cancels the task, so onCancelled runs
                            // instead of onPostExecute and the screen stays open.
                            cancel(true);
                        }
                    });
                }
            }

            @Override
            protected Boolean doInBackground(String[] params) {
                boolean isError = false;
                initOssServices();
                try {
                    String path = mLeaveAudio;
                    if (path.startsWith("file://")) {
                        path = path.replace("file://", "");
                    }
                    File file = new File(path);
                    // Upload data
                    String filepath = getFilePath(file);
                    // The remote name is the last segment of the generated key, such as
                    // "<md5>.amr", and is set before the upload starts.
                    mFileName = new File(filepath).getName();
                    OSSFile ossFile = ossService.getOssFile(getBucket(), filepath);
                    ossFile.setUploadFilePath(file.getPath(), "amr");
                    ossFile.enableUploadCheckMd5sum();
                    ossFile.upload();
                    DLog.i("upload file success : " + ossFile.getUploadFilePath());
                } catch (FileNotFoundException e) {
                    isError = true;
                    e.printStackTrace();
                } catch (OSSException e) {
                    isError = true;
                    e.printStackTrace();
                }
                // The value means "failed": true after a missing file or an OSS error, so
                // onPostExecute returns the result only on false.
                return isError;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                DLog.i("cancel order");
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
                ShowMessage.toastMsg(getActivity(), R.string.cancel_article);
            }

            @Override
            protected void onPostExecute(Boolean value) {
                super.onPostExecute(value);
                if (!value) {
                    toResult();
                } else {
                    if (mLoadDialog != null) {
                        mLoadDialog.dismiss();
                    }
                    // On failure the screen stays open with the recording kept, so the user can
                    // confirm again.
                    ShowMessage.toastMsg(getActivity(), R.string.network_error);
                }
            }
        }.execute();
    }

    /**
     * 获取文件远程保存路径
     *
     * @param path
     * @return
     */
    private String getFilePath(File path) {
        // Builds a key under data/upload/user_audio/ from the MD5 of the local file name plus the
        // current milliseconds, so uploading the same file twice yields different keys.
        String name = path.getName();
        return "data/upload/user_audio/" + MD5.md5(name + System.currentTimeMillis()) + ".amr";
    }

    /**
     * 获取OSS Bucket
     *
     * @return
     */
    private OSSBucket getBucket() {
        // A bucket object is fetched by name and configured as private on the same host as the
        // service default.
        OSSBucket sampleBucket = ossService.getOssBucket("app-upload-bucket");
        sampleBucket.setBucketACL(AccessControlList.PRIVATE);
        sampleBucket.setBucketHostId("oss-cn-hangzhou.aliyuncs.com");
        return sampleBucket;
    }

    /**
     * 返回留言信息
     */
    private void toResult() {
        Bundle bundle = new Bundle();
        // The note is trimmed, and an empty note is returned as an empty string rather than null.
        mLeaveMsg = et_msg.getText().toString().trim();
        bundle.putString(EXTRA_MSG, mLeaveMsg);
        bundle.putString(EXTRA_NAME, mFileName);
        bundle.putString(EXTRA_AUDIO, mLeaveAudio);
        setResult(RESULT_OK, new Intent().putExtras(bundle));
        finish();
    }

}
