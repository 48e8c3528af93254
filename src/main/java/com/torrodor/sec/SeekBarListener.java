/*
 * Turns one seek bar's progress into a value, stores it on MainActivity, pushes it to the renderer
 * or into a fresh ConversionConfig, and shows it in the matching label.
 */
package com.torrodor.sec;

import android.widget.SeekBar;

import com.torrodor.screenmirror.MainActivity;

import java.util.Locale;

/**
 * 0: zoom, 0.5x to 1.5x (progress 0..100); 1: depth strength, 0 to 20 (progress 0..20);
 * 2: convergence, 0 to 1 (progress 0..100).
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final int action;

    public SeekBarListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MainActivity a = activity;
        // Read before branching; the depth and convergence branches copy it with one field
        // replaced.
        ConversionConfig config = a.getConversionConfig();
        if (action == 0) {
            // Progress 0 gives 0.5x, 50 gives 1.0x, 100 gives 1.5x.
            float zoom = 0.5f + progress / 100f;
            a.setZoomScale(zoom);
            FrameRenderer renderer = a.frameRenderer;
            // frameRenderer is null when no renderer exists; the value is still kept on the
            // activity.
            if (renderer != null) {
                renderer.zoom = zoom;
            }
            // Locale.US keeps a dot as the decimal mark, e.g. 1.25x.
            a.tvZoomVal.setText(String.format(Locale.US, "%.2fx", zoom));
        } else if (action == 1) {
            // Progress maps one to one, e.g. 12 becomes 12.0.
            float depth = progress;
            a.setDepthStrength(depth);
            // The config is replaced, not changed in place: copy keeps type, zoom factor and mode
            // and takes the new depth.
            a.setConversionConfig(config.copy(config.getConversionType(), config.getZoomFactor(), depth, config.getDepthMode()));
            a.tvDepthVal.setText(String.format(Locale.US, "%.1f", depth));
        } else {
            // Progress 35 gives 0.35.
            float convergence = progress / 100f;
            // Convergence is stored through the zoom-factor setter and in the config's zoomFactor
            // slot.
            a.setZoomFactor(convergence);
            a.setConversionConfig(config.copy(config.getConversionType(), convergence, config.getDepthStrength(), config.getDepthMode()));
            a.tvConvVal.setText(String.format(Locale.US, "%.2f", convergence));
        }
    }

    /**
     * Only progress changes matter; starting and ending a touch do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
