// Stand-in for Xiaomi push's MiPushMessage: one pushed message.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
    private final String mContent;

    MiPushMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
