package com.torrodor.sec;

/**
 * The two per-eye shift maps the renderer takes on its next frame: left eye, right eye.
 */
public final class MatrixPair {
    public final float[] viewMatrix;
    public final float[] projMatrix;

    public MatrixPair(float[] viewMatrix, float[] projMatrix) {
        this.viewMatrix = viewMatrix;
        this.projMatrix = projMatrix;
    }
}
