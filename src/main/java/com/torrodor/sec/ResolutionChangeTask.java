package com.torrodor.sec;

import com.torrodor.screenmirror.ScreenMirrorService;

/**
 * Posted after the service resized its virtual display: the activity takes the new size and
 * refreshes, through the service's static slots.
 */
public final class ResolutionChangeTask implements Runnable {
    public final int width;
    public final int height;

    public ResolutionChangeTask(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        ConfigHolder config = ScreenMirrorService.configHolder;
        if (config != null) {
            config.setScreenSize(width, height);
        }
        DisplayCallback listener = ScreenMirrorService.renderListener;
        if (listener != null) {
            listener.run();
        }
    }
}
