/*
 * Logs one info line when the virtual display it is attached to stops.
 */
package com.torrodor.sec;

import android.hardware.display.VirtualDisplay;
import android.util.Log;

public final class VirtualDisplayCallback extends VirtualDisplay.Callback {
    @Override
    public void onStopped() {
        Log.i("ScreenMirror-Service", "VirtualDisplay detenido");
    }
}
