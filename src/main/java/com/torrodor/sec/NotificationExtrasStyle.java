/*
 * Static forwarders for a notification's category, accent color, lock-screen visibility, public
 * version, sound and people; each writes one field of the builder passed in.
 */
package com.torrodor.sec;

import android.app.Notification;
import android.media.AudioAttributes;
import android.net.Uri;

public abstract class NotificationExtrasStyle {
    public static void setCategory(Notification.Builder builder, String category) {
        builder.setCategory(category);
    }

    public static void setColor(Notification.Builder builder, int color) {
        builder.setColor(color);
    }

    public static void setVisibility(Notification.Builder builder, int visibility) {
        builder.setVisibility(visibility);
    }

    /**
     * publicVersion is the notification shown in place of this one on a secure lock screen when
     * visibility is private.
     */
    public static void setPublicVersion(Notification.Builder builder, Notification publicVersion) {
        builder.setPublicVersion(publicVersion);
    }

    public static void setSound(Notification.Builder builder, Uri sound, AudioAttributes attributes) {
        builder.setSound(sound, attributes);
    }

    /**
     * person is a string such as a contact URI.
     */
    public static void addPerson(Notification.Builder builder, String person) {
        builder.addPerson(person);
    }
}
