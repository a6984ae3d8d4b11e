// Stand-in for Xiaomi push's MiPushCommandMessage: the result of a push command such as set-alias.
package com.xiaomi.mipush.sdk;

public class MiPushCommandMessage {
    private final String mCommand;

    MiPushCommandMessage(String command) {
        mCommand = command;
    }

    public String getCommand() {
        return mCommand;
    }
}
