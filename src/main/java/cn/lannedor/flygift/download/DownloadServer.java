/*
 * Downloads one file from a URL passed in the start intent, shows its progress in a custom
 * notification, and then opens the finished file as an Android package install. onStartCommand
 * builds the notification first and then starts a worker thread. The thread writes the response
 * into a file in the download directory and reports progress through mHandler, which updates the
 * notification on the service's main thread. When the reported position reaches the total, the
 * handler clears the notification, launches a viewer for the file and stops the service. mAgent,
 * mFile and mThread are shared between the worker thread and the main thread.
 */
package cn.lannedor.flygift.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import cn.lannedor.flygift.user.MainActivity;

import com.lannedor.lib.R;
import com.lannedor.tools.DLog;
import com.lannedor.tools.DownloadAgent;
import com.lannedor.tools.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadServer extends Service{
    private String mDownloadUrl = null;
    private DownloadAgent mAgent = null;
    private File mFile = null;
    private Thread mThread = null;
    private static final int NOTIFICATION_ID = 19;
    private Notification mNotification = null;
    private ProgressBar mProgressBar = null;
    /**
     * Created on the main thread along with the service, so messages posted by the worker thread
     * are handled there. A what of 0 carries an Integer percentage in obj, and a what of 1 means
     * the download finished.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    // Skips a progress message that arrives before showDownloadNotification has
                    // built the view.
                    if (mContentView != null){
                        notificationProgress((Integer) msg.obj);
                    }
                    break;
                case 1:
                    NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    nMgr.cancel(NOTIFICATION_ID);
                    // mFile was set by the worker thread before it posted this message.
                    Uri fileUri = Uri.fromFile(mFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A service has no activity task of its own, so starting an activity from it
                    // needs NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    startActivity(intent);
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start with extras begins a download, and the URL is read from the "data" extra. A
        // second start rebuilds the notification and replaces the running download.
        if (intent != null && intent.getExtras() != null){
            mDownloadUrl = intent.getExtras().getString("data");
            showDownloadNotification(getApplicationContext());
            download();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void download(){

        // Interrupts the previous thread and aborts its agent before a new download begins.
        if (mThread != null){
            mThread.interrupt();
        }
        if (mAgent != null){
            mAgent.abortDownload();
        }

        mThread = new Thread(downloadRunnable);
        mThread.start();
    }
    Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAgent != null){
                mAgent.abortDownload();
            }
            mAgent = new DownloadAgent();

            Uri uri = Uri.parse(mDownloadUrl);
            // The target name is the URL's last path segment, so a URL ending in /files/app.apk is
            // stored as app.apk in the download directory.
            mFile = new File(FileUtil.getInstance().getDownloadPath(), uri.getLastPathSegment());
            long fileLen = 0;
            if (!mFile.exists()){
                mFile.getParentFile().mkdirs();
                try {
                    mFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                fileLen = mFile.length();
            }
            try {
                // The stream starts the file over, so the download starts at the first byte too.
                FileOutputStream fos = new FileOutputStream(mFile);
                mAgent.download(mDownloadUrl, 0, 0, fos, new DownloadAgent.IDownloadObserver() {
                    @Override
                    public void onConnect() {

                    }

                    @Override
                    public void onProgress(long position, long totalBytes) {
                        if (position < totalBytes){
                            Message msg = new Message();
                            msg.what = 0;
                            // Float math avoids integer division: position 512 of 2048 gives 0.25
                            // * 100 = 25.
                            int progress = (int) ((position/(totalBytes*1.0f))*100);
                            DLog.i("download : "+position +" / "+totalBytes+" : "+ progress);
                            msg.obj = progress;
                            mHandler.sendMessage(msg);
                        }else if (position == totalBytes){
                            mHandler.sendEmptyMessage(1);
                        }

                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    // 显示下载进度通知
    public void showDownloadNotification(Context context) {
        // 获取到通知管理器
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent nfIntent = new Intent(context, MainActivity.class);
        PendingIntent.getActivity(context, 153, nfIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The custom layout's progress bar runs from 0 to 100 and starts at 0. The view is kept in
        // mContentView so notificationProgress can update it later.
        mNotification = new Notification();
        mNotification.icon = R.drawable.ic_launcher;
        // 点击该通知之后，该条通知就会被清除掉 
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mContentView = new RemoteViews(context.getPackageName(), cn.obnenor.fans.mall.R.layout.layout_download_content);
        mContentView.setImageViewResource(cn.obnenor.fans.mall.R.id.iv_download_icon,
                cn.obnenor.fans.mall.R.mipmap.ic_launcher);
        mContentView.setTextViewText(cn.obnenor.fans.mall.R.id.tv_download_title,
                context.getString(cn.obnenor.fans.mall.R.string.new_update));
        mContentView.setProgressBar(cn.obnenor.fans.mall.R.id.pb_download_progress, 100, 0, false);
        mNotification.contentView = mContentView;

        // 将通知通过管理器显示出来    
        nMgr.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * Set only by showDownloadNotification and null until then, which the handler checks.
     */
    private RemoteViews mContentView = null;
    
    private void notificationProgress(int progress) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mContentView.setProgressBar(cn.obnenor.fans.mall.R.id.pb_download_progress, 100, progress, false);
        mNotification.contentView = mContentView;
        // Posting again with the same NOTIFICATION_ID replaces the shown notification rather than
        // adding another.
        notificationManager.notify(NOTIFICATION_ID, mNotification);
    }
}
