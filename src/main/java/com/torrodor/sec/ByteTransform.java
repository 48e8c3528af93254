package com.torrodor.sec;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * 2: the result of the online license recheck at start; it is logged.
 */
public final class ByteTransform implements Function2<Boolean, String, Unit> {
    public final int action;

    public ByteTransform(int action) {
        this.action = action;
    }

    @Override
    public Unit invoke(Boolean valid, String message) {
        Log.i("3D-ScreenMirrorMain", "Revalidación de licencia: " + valid + " (" + message + ")");
        return Unit.INSTANCE;
    }
}
