/*
 * Static pass-throughs for two API 29 Notification.Builder setters; each hands its argument to the
 * given builder unchanged.
 */
package com.torrodor.sec;

import android.app.Notification;

public abstract class NotificationBuilderApi29 {
    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
        builder.setBubbleMetadata(data);
    }
}
