package com.torrodor.sec;

import com.torrodor.screenmirror.MainActivity;

/**
 * The activity's screen settings, reachable from the service through its static slot.
 */
public final class ConfigHolder {
    public final MainActivity activity;
    public final int action;

    public ConfigHolder(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    public void setScreenSize(int width, int height) {
        activity.setScreenWidth(width);
        activity.setScreenHeight(height);
    }
}
