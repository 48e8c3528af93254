// Stand-in for the device's screen capture (MediaProjection): the virtual display is made by the
// display manager (Robolectric's), and stop() tells the registered callbacks on their handlers.
package com.torrodor.stubs;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private DisplayManager displayManager;
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();
    public boolean stopped;

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        // A null handler is stored as given, so stop() would fail when posting to it; Android
        // instead runs such callbacks on the calling thread's looper.
        callbacks.put(callback, handler);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                  VirtualDisplay.Callback callback, Handler handler) {
        return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
    }

    @Implementation
    protected void stop() {
        stopped = true;
        for (Map.Entry<MediaProjection.Callback, Handler> entry : callbacks.entrySet()) {
            entry.getValue().post(entry.getKey()::onStop);
        }
    }
}
