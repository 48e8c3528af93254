/*
 * Activity-bound rotation listener that reaches the running service only through the static
 * ScreenMirrorService.instance and asks it to recheck orientation.
 */
package com.torrodor.sec;

import android.view.OrientationEventListener;

import com.torrodor.screenmirror.MainActivity;
import com.torrodor.screenmirror.ScreenMirrorService;

/**
 * Follows the phone's rotation while mirroring: the service's size check resizes what changed.
 */
public final class OrientationTracker extends OrientationEventListener {
    public OrientationTracker(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Read once into a local, so the null check and the call see the same object even if the
        // static slot changes in between.
        ScreenMirrorService service = ScreenMirrorService.instance;
        // With no service instance, or a near-flat device, the rotation is dropped.
        if (orientation != ORIENTATION_UNKNOWN && service != null) {
            ScreenMirrorService.checkOrientation(service);
        }
    }
}
