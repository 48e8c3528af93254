package com.torrodor.sec;

import com.torrodor.screenmirror.MainActivity;

/**
 * Turns a depth map (0 far .. 1 near) into the two eyes' sideways shifts, as a fraction of the
 * picture's width: depth at the convergence plane stays put, nearer pops out, farther recedes.
 */
public final class FrameDispatchTask implements Runnable {
    public final MainActivity activity;
    public final float[] matrix;
    public final int width;
    public final int height;
    public final FrameRenderer renderer;

    public FrameDispatchTask(MainActivity activity, float[] matrix, int width, int height, FrameRenderer renderer) {
        this.activity = activity;
        this.matrix = matrix;
        this.width = width;
        this.height = height;
        this.renderer = renderer;
    }

    @Override
    public void run() {
        float strength = activity.getDepthStrength();
        float convergence = activity.getZoomFactor();
        float[] left = new float[matrix.length];
        float[] right = new float[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            // Shift in pixels of the captured screen, turned into a share of its width.
            float shift = strength * (matrix[i] - convergence) / width;
            left[i] = shift / 2;
            right[i] = -shift / 2;
        }
        renderer.pendingMatrices.set(new MatrixPair(left, right));
    }
}
