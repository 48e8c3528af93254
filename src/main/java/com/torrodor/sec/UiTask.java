package com.torrodor.sec;

import android.util.Log;

import com.torrodor.depth.DepthEngine;
import com.torrodor.screenmirror.MainActivity;

/**
 * 0: creates the depth engine (on the worker thread); 3, 4, 5: a display was removed, changed or
 * added, so the glasses status is refreshed.
 */
public final class UiTask implements Runnable {
    public final MainActivity activity;
    public final int action;

    public UiTask(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        if (action != 0) {
            activity.updateStatus();
            return;
        }
        try {
            // The FP16 model is asked for first; the engine falls back to FP32 when it is absent.
            activity.setDepthEngine(new DepthEngine(activity, DepthEngine.MODEL_FP16, activity.getPackageName().contains("demo")));
        } catch (Throwable error) {
            // A refused or failed start leaves the engine null: capture still runs, without depth.
            Log.w("3D-ScreenMirrorMain", "Motor de profundidad no disponible: " + error.getMessage());
        }
    }
}
