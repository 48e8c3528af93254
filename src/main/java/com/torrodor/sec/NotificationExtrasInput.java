/*
 * Forwards earlier remote-input replies to a Notification.Builder, which shows them as history.
 */
package com.torrodor.sec;

import android.app.Notification;

public abstract class NotificationExtrasInput {
    public static void setRemoteInputHistory(Notification.Builder builder, CharSequence[] history) {
        builder.setRemoteInputHistory(history);
    }
}
