/*
 * Forwards a bitmap large icon to a Notification.Builder in one static call.
 */
package com.torrodor.sec;

import android.app.Notification;
import android.graphics.Bitmap;

public abstract class NotificationBuilderHelper {
    public static void setLargeIcon(Notification.Builder builder, Bitmap icon) {
        builder.setLargeIcon(icon);
    }
}
