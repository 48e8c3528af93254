package com.torrodor.sec;

import android.app.Presentation;
import android.content.Context;
import android.view.Display;
import android.view.SurfaceView;

/**
 * What the glasses show while capturing: one 3840x1080 side-by-side surface, scaled to the
 * glasses' display.
 */
public final class OverlayDialogHolder extends Presentation {
    public final SurfaceView surfaceView;

    public OverlayDialogHolder(Context outerContext, Display display) {
        super(outerContext, display);
        surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().setFixedSize(3840, 1080);
        setContentView(surfaceView);
    }
}
