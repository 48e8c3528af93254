/*
 * Builds a notification in two steps: createBuilder makes a Notification.Builder bound to a
 * channel, then each static setter writes one field into the builder passed in.
 */
package com.torrodor.sec;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
    public static Notification.Builder createBuilder(Context context, String channelId) {
        // The builder constructor that takes a channel id exists from API 26 on.
        return new Notification.Builder(context, channelId);
    }

    public static void setBadgeIconType(Notification.Builder builder, int type) {
        builder.setBadgeIconType(type);
    }

    public static void setSettingsText(Notification.Builder builder, CharSequence text) {
        builder.setSettingsText(text);
    }

    public static void setShortcutId(Notification.Builder builder, String id) {
        builder.setShortcutId(id);
    }

    public static void setTimeoutAfter(Notification.Builder builder, long durationMs) {
        builder.setTimeoutAfter(durationMs);
    }

    /**
     * The behavior decides which notifications in a group sound an alert: the summary, the
     * children, or all of them.
     */
    public static void setGroupAlertBehavior(Notification.Builder builder, int behavior) {
        builder.setGroupAlertBehavior(behavior);
    }
}
