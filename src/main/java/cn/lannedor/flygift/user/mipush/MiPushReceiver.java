/*
 * Receives pass-through push messages and turns each one into a local notification or a broadcast.
 * onReceiveMessage logs the payload and hands it to notifiMsg. notifiMsg parses the JSON into a
 * PushInfo and picks a target screen and extras from its messageType. notificationMsg then wraps
 * that intent in a PendingIntent and posts it under one fixed id, so a new push replaces the one
 * still shown.
 */
package cn.lannedor.flygift.user.mipush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lannedor.flygift.bean.PushInfo;
import cn.lannedor.flygift.tools.Log;
import cn.lannedor.flygift.user.MainActivity;
import cn.lannedor.flygift.user.NewsDetailActivity;
import cn.lannedor.flygift.user.ProductDetailActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.user.SendGiftActivity;

import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiPushReceiver extends PushMessageReceiver {

    /**
     * Shared by every notification, so at most one notification from this receiver is visible at a
     * time.
     */
    private static final int NOTIFICATION_ID=20;

    /**
     * Values of PushInfo.messageType that notifiMsg switches on; any other value posts nothing.
     */
    private static final int NOTIFICATION_TYPE_ARTICLE=1;//文章
    private static final int NOTIFICATION_TYPE_PRODUCT=2;//商品
    private static final int NOTIFICATION_TYPE_SYSMSG=3;//系统消息

    private static final int NOTIFICATION_TYPE_ORDERLIST = 4;//订单

    private static final int NOTIFICATION_TYPE_TIMELINE=5;//时光轴
    private static final int NOTIFICATION_TYPE_UPDATE=6;//更新

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.e("remote msg : " + message.getCommand());
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        Log.e("remote msg : " + message.getContent());
        notifiMsg(context, message.getContent());
    }

    public void notifiMsg(Context cxt, CharSequence cs) {
        Intent intent = new Intent(cxt, MainActivity.class);
        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        // Gson returns null for an empty payload, and the null check below skips that case.
        PushInfo info = gson.fromJson(cs.toString(), PushInfo.class);
        if (info != null) {
            switch (info.messageType) {

                // Article: opens the news detail screen with the article id from the payload.
                case NOTIFICATION_TYPE_ARTICLE:
                    intent = new Intent(cxt, NewsDetailActivity.class);
                    bundle.putString("NewsDetailActivity:id",info.content.id);
                    intent.putExtras(bundle);
                    notificationMsg(cxt, intent, info.title, info.description);
                    break;
                case NOTIFICATION_TYPE_PRODUCT:
                    intent = new Intent(cxt, ProductDetailActivity.class);
                    bundle.putString("productdetail:id",info.content.uuid);
                    intent.putExtras(bundle);
                    notificationMsg(cxt, intent, info.title, info.description);
                    break;
                case NOTIFICATION_TYPE_SYSMSG:
                    intent = new Intent(cxt, MainActivity.class);
                    notificationMsg(cxt, intent, info.title, info.description);
                    break;
                // Order: opens the gift-sending screen and passes the status string as the tab
                // position.
                case NOTIFICATION_TYPE_ORDERLIST:
                    intent = new Intent(cxt, SendGiftActivity.class);
                    bundle.putString("SENDGIFT:POSITION", info.content.status);
                    intent.putExtras(bundle);
                    notificationMsg(cxt, intent, info.title, info.description);
                    break;
                // Timeline: opens the main screen with page index 2 selected.
                case NOTIFICATION_TYPE_TIMELINE:
                    intent = new Intent(cxt, MainActivity.class);
                    bundle.putInt("mainactivity:pageselected",2);
                    intent.putExtras(bundle);
                    notificationMsg(cxt, intent, info.title, info.description);
                    break;
                // Update: no notification is posted; a broadcast asks listening screens to refresh
                // the timeline.
                case NOTIFICATION_TYPE_UPDATE:
                    intent = new Intent("cn.lannedor.feili.user.update.timeline");
                    cxt.sendBroadcast(intent);
                    break;
            }
        }
    }

    private void notificationMsg(Context cxt, Intent intent, String title, String msg) {
        NotificationManager notificationManager = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 153 is the same for every push and FLAG_UPDATE_CURRENT replaces the extras
        // of the existing PendingIntent, so a tap opens the latest message's target.
        PendingIntent pi = PendingIntent.getActivity(cxt, 153, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(cxt)
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi).getNotification();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

}
