/*
 * Watches display changes for ScreenMirrorService. Every change to any display calls the service's
 * static checkOrientation, and added or removed displays are ignored.
 */
package com.torrodor.sec;

import android.hardware.display.DisplayManager;

import com.torrodor.screenmirror.ScreenMirrorService;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final ScreenMirrorService service;

    public DisplayChangeListener(ScreenMirrorService service) {
        this.service = service;
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // displayId is not checked, so a change on any display, not only the mirrored one, runs
        // the check.
        ScreenMirrorService.checkOrientation(service);
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
