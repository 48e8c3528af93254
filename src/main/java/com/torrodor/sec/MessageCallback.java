package com.torrodor.sec;

import android.os.Handler;
import android.os.Message;

public final class MessageCallback implements Handler.Callback {
    public final MessageTarget owner;

    public MessageCallback(MessageTarget target) {
        this.owner = target;
    }

    public final boolean handleMessage(Message message) {
        // Only what == 0 is handled here; returning false lets the Handler's own handleMessage
        // process other messages.
        if (message.what != 0) {
            return false;
        }
        MessageTarget target = this.owner;
        // The target handles the payload, null or not, while holding its lock.
        synchronized (target.lock) {
            target.handle(message.obj);
        }
        return true;
    }
}
