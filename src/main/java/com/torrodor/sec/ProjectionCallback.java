/*
 * Called by MediaProjection when capture ends; it tears down the service's projection, stops the
 * service, then tells the activity through the static renderListener.
 */
package com.torrodor.sec;

import android.media.projection.MediaProjection;

import com.torrodor.screenmirror.ScreenMirrorService;

/**
 * A projection stopped by the system ends capture as the stop button does.
 */
public final class ProjectionCallback extends MediaProjection.Callback {
    public final ScreenMirrorService service;

    public ProjectionCallback(ScreenMirrorService service) {
        this.service = service;
    }

    @Override
    public void onStop() {
        // When mirroring is already false, capture counts as ended and no step is repeated.
        if (!ScreenMirrorService.mirroring) {
            return;
        }
        service.stopProjection();
        service.stopSelf();
        // renderListener is a static slot that may be null, in which case the activity is not
        // told.
        DisplayCallback listener = ScreenMirrorService.renderListener;
        if (listener != null) {
            listener.activity.stopCapture();
        }
    }
}
