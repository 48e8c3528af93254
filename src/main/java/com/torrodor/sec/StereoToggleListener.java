package com.torrodor.sec;

import android.widget.CompoundButton;

import com.torrodor.screenmirror.MainActivity;

/**
 * 1: the 3D switch. On: side by side with depth; off: the same flat picture for both eyes.
 */
public final class StereoToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final int action;

    public StereoToggleListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.setSbsEnabled(checked);
        FrameRenderer renderer = activity.frameRenderer;
        if (renderer != null) {
            renderer.sideBySide = checked;
        }
    }
}
