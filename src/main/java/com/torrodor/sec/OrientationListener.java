/*
 * Forwards each readable device rotation to ScreenMirrorService.checkOrientation for the service
 * it was built with; that service is also its Context.
 */
package com.torrodor.sec;

import android.view.OrientationEventListener;

import com.torrodor.screenmirror.ScreenMirrorService;

public final class OrientationListener extends OrientationEventListener {
    public final ScreenMirrorService service;

    public OrientationListener(ScreenMirrorService service) {
        super(service);
        this.service = service;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // ORIENTATION_UNKNOWN is reported while the device lies near flat, so no check runs then.
        if (orientation != ORIENTATION_UNKNOWN) {
            ScreenMirrorService.checkOrientation(service);
        }
    }
}
