/*
 * Carries a new capture size to the renderer's thread, where the capture SurfaceTexture's default
 * buffer size is set to it.
 */
package com.torrodor.sec;

/**
 * 1: resizes the renderer's capture input; runs on the renderer's own thread.
 */
public final class ResizeTask implements Runnable {
    public final FrameRenderer renderer;
    public final int width;
    public final int height;
    public final int action;

    public ResizeTask(FrameRenderer renderer, int width, int height, int action) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.action = action;
    }

    @Override
    public void run() {
        // A task queued before release but run after it must not touch the released
        // SurfaceTexture, so it does nothing.
        if (!renderer.released) {
            // Sets the size of the frames the producer writes, e.g. width 1080 and height 2400.
            renderer.surfaceTexture.setDefaultBufferSize(width, height);
        }
    }
}
