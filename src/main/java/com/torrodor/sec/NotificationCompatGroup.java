/*
 * Static forwarders for a notification's grouping: whether it stays local to this device, its
 * group key, its sort key within the group, and whether it is the group summary.
 */
package com.torrodor.sec;

import android.app.Notification;

public abstract class NotificationCompatGroup {
    public static void setLocalOnly(Notification.Builder builder, boolean localOnly) {
        builder.setLocalOnly(localOnly);
    }

    public static void setGroup(Notification.Builder builder, String group) {
        builder.setGroup(group);
    }

    public static void setSortKey(Notification.Builder builder, String sortKey) {
        builder.setSortKey(sortKey);
    }

    public static void setGroupSummary(Notification.Builder builder, boolean summary) {
        builder.setGroupSummary(summary);
    }
}
