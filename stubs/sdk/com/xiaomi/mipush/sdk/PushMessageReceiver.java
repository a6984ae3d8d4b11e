// Stand-in for Xiaomi push's PushMessageReceiver: hands a message broadcast by deliver() to onReceiveMessage.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    /** The action the app's receiver must declare in the manifest. */
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    private static final String EXTRA_CONTENT = "mipush_content";

    /**
     * For the device stand-in: pushes a message with this content to the app, as the push
     * service would, through a broadcast to the app's own receiver.
     */
    public static void deliver(Context context, String content) {
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra(EXTRA_CONTENT, content));
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            onReceiveMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }

    public abstract void onReceiveMessage(Context context, MiPushMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
