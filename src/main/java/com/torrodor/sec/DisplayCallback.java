package com.torrodor.sec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.torrodor.depth.DepthEngine;
import com.torrodor.screenmirror.MainActivity;
import com.torrodor.screenmirror.ScreenMirrorService;

import kotlin.Unit;

/**
 * 0: the service's render listener, run after a resolution change: the depth pair is sent again
 * for the new size and the screen refreshed. 4: the screen-capture permission result, which
 * starts capture on the glasses.
 */
public final class DisplayCallback implements ActivityResultCallback<ActivityResult>, Runnable {
    public final MainActivity activity;
    public final int action;

    public DisplayCallback(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        activity.dispatchLatestMatrix();
        activity.updateStatus();
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        Intent data = result.getData();
        Display glasses = activity.findPresentationDisplay();
        // A refused request, or glasses unplugged meanwhile, starts nothing.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || glasses == null) {
            Log.w("3D-ScreenMirrorMain", "Captura no iniciada (code=" + result.getResultCode() + ")");
            return;
        }
        MainActivity a = activity;
        OverlayDialogHolder output = new OverlayDialogHolder(a, glasses);
        output.show();
        a.setActiveDialog(output);

        // The renderer starts from the activity's current settings.
        FrameRenderer renderer = new FrameRenderer(output.surfaceView.getHolder(), a.getScreenWidth(), a.getScreenHeight());
        renderer.scaleMode = a.aspectMode;
        renderer.zoom = a.getZoomScale();
        renderer.mirrorY = a.fillEnabled ? -1.0f : 1.0f;
        renderer.sideBySide = a.getSbsEnabled();
        // One depth frame at a time: the gate closes until the worker has finished the last one.
        renderer.captureGate = () -> a.getDepthEngine() != null && a.getStarted().compareAndSet(false, true);
        renderer.captureListener = bitmap -> {
            a.getWorkExecutor().execute(() -> estimateDepth(bitmap));
            return Unit.INSTANCE;
        };
        a.frameRenderer = renderer;

        ScreenMirrorService.captureSurface = renderer.inputSurface;
        ScreenMirrorService.streamSender = renderer;
        ScreenMirrorService.screenWidth = a.getScreenWidth();
        ScreenMirrorService.screenHeight = a.getScreenHeight();
        ScreenMirrorService.screenDensity = a.getScreenDpi();
        Intent start = new Intent(a, ScreenMirrorService.class)
                .setAction("com.torrodor.screenmirror.ACTION_START")
                .putExtra("extra_result_code", result.getResultCode())
                .putExtra("extra_result_data", data);
        a.startForegroundService(start);
    }

    private void estimateDepth(Bitmap frame) {
        try {
            DepthEngine engine = activity.getDepthEngine();
            if (engine != null) {
                activity.getLatestMatrix().set(engine.depth(frame, DepthEngine.RES, DepthEngine.RES));
                activity.dispatchLatestMatrix();
            }
        } catch (Throwable error) {
            Log.w("3D-ScreenMirrorMain", "Error de profundidad: " + error.getMessage());
        } finally {
            activity.getStarted().set(false);
        }
    }
}
