package com.torrodor.sec;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public abstract class ForegroundServiceHelper {
    /** API 29+: foreground with the media-projection type, as screen capture requires. */
    public static void startProjectionForeground(Service service, Notification notification) {
        service.startForeground(3001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    }
}
