/*
 * Draws each image that arrives on the renderer's SurfaceTexture to an EGL surface and can also
 * hand a 392x392 bitmap copy to a listener. For each frame it latches the texture, sizes the frame
 * inside the view from the scale mode and zoom, and renders it centered into an offscreen
 * framebuffer. It then draws the 3840x1080 output in one of three ways: a single viewport in mono
 * mode, a shader pass over three textures when sideBySide is set, or the frame drawn twice, at x 0
 * and at x viewWidth. All state lives in the shared FrameRenderer, and the frameBusy flag lets
 * only one frame be processed at a time.
 */
package com.torrodor.sec;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
    public final FrameRenderer renderer;

    public FrameAvailableListener(FrameRenderer frameRenderer) {
        this.renderer = frameRenderer;
    }

    public final void onFrameAvailable(SurfaceTexture texture) {
        // compareAndSet claims the busy flag atomically, so a callback that arrives while a frame
        // is still drawing is dropped, not queued; the finally block frees the flag even if
        // rendering throws.
        if (renderer.released || !renderer.frameBusy.compareAndSet(false, true)) {
            return;
        }
        try {
            // The transform matrix belongs to the image just latched, so it has to be read after
            // updateTexImage.
            renderer.surfaceTexture.updateTexImage();
            float[] transform = new float[16];
            renderer.surfaceTexture.getTransformMatrix(transform);
            GLES30.glBindVertexArray(renderer.vertexArray);
            boolean landscape = renderer.srcWidth > renderer.srcHeight;
            // Falls back to a 16:9 aspect when the source height is zero or less.
            float srcAspect = renderer.srcHeight > 0 ? (float) renderer.srcWidth / renderer.srcHeight : 1.7777778f;
            float viewAspect = (float) renderer.viewWidth / renderer.viewHeight;
            int drawWidth;
            int drawHeight;
            switch (renderer.scaleMode) {
                case "16:9":
                case "fill":
                    // Example: a 1920x1080 source (aspect 1.778) in a 1920x1200 view (aspect 1.6)
                    // at zoom 1 gives scale 1.111, so the draw size is 2133x1200 and the width
                    // overflows.
                    if (landscape) {
                        float scale = srcAspect > viewAspect ? srcAspect / viewAspect * renderer.zoom : renderer.zoom;
                        drawWidth = (int) (renderer.viewWidth * scale);
                        drawHeight = (int) (renderer.viewHeight * renderer.zoom);
                    } else {
                        float height = renderer.viewHeight;
                        drawWidth = (int) (srcAspect * height * renderer.zoom);
                        drawHeight = (int) (height * renderer.zoom);
                    }
                    break;
                case "crop": {
                    // Ratio is always at least 1: the axis on which the source is relatively longer
                    // overflows the view by it, the other fills the view, keeping the source's aspect.
                    float ratio = srcAspect > viewAspect ? srcAspect / viewAspect : viewAspect / srcAspect;
                    float scale = ratio * renderer.zoom;
                    // Example: a source aspect of 1.0 in a view aspect of 2.0 at zoom 1 gives
                    // ratio 2, so drawWidth equals viewWidth and drawHeight is twice viewHeight.
                    drawWidth = (int) (renderer.viewWidth * (srcAspect > viewAspect ? scale : renderer.zoom));
                    drawHeight = (int) (renderer.viewHeight * (srcAspect > viewAspect ? renderer.zoom : scale));
                    break;
                }
                default: {
                    // Fit the whole source inside the view
                    float width;
                    float height;
                    // Example: a 1920x1080 source in a 1000x1000 view at zoom 1 gives width 1000
                    // and height 562, so the frame letterboxes with a y offset of 219.
                    if (srcAspect > viewAspect) {
                        width = renderer.viewWidth;
                        height = width / srcAspect;
                    } else {
                        height = renderer.viewHeight;
                        width = srcAspect * height;
                    }
                    drawWidth = (int) (width * renderer.zoom);
                    drawHeight = (int) (height * renderer.zoom);
                    break;
                }
            }
            // The offsets center the frame and turn negative when it is larger than the view, so
            // the viewport clips the overflow evenly on both sides, e.g. (1920 - 2133) / 2 = -106.
            List<Integer> bounds = CollectionsKt.listOf(drawWidth, drawHeight,
                    (renderer.viewWidth - drawWidth) / 2, (renderer.viewHeight - drawHeight) / 2);
            int frameWidth = bounds.get(0);
            int frameHeight = bounds.get(1);
            int frameX = bounds.get(2);
            int frameY = bounds.get(3);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.renderFbo);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            renderer.drawViewport(renderer.renderFbo, frameX, frameY, frameWidth, frameHeight, transform, renderer.mirrorX, renderer.mirrorY, renderer.rotation);
            // A capture is made only for sideBySide output, never in mono mode, and only when
            // captureGate allows it for this frame.
            boolean capture = !renderer.monoMode && renderer.sideBySide && renderer.captureGate.invoke();
            if (capture) {
                // Render a scaled copy into the 392x392 capture target
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.captureFbo);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                float captureSize = 392;
                // Keeps the frame's share of the view: a frame as wide as the view fills all 392
                // pixels, and one half as wide fills 196.
                int captureWidth = (int) ((float) frameWidth / renderer.viewWidth * captureSize);
                int captureHeight = (int) ((float) frameHeight / renderer.viewHeight * captureSize);
                // Unlike the main pass, this draw passes 1.0 for both the mirrorY and rotation
                // arguments.
                renderer.drawViewport(renderer.captureFbo, (392 - captureWidth) / 2, (392 - captureHeight) / 2, captureWidth, captureHeight, transform, renderer.mirrorX, 1.0f, 1.0f);
            }
            // getAndSet(null) takes the newest pending matrices exactly once, so matrices posted
            // between frames are applied before the on-screen pass and never twice.
            MatrixPair matrices = renderer.pendingMatrices.getAndSet(null);
            if (matrices != null) {
                renderer.updateMatrices(matrices.viewMatrix, matrices.projMatrix);
            }
            // Framebuffer 0 is the window surface that receives the final output.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            if (renderer.monoMode) {
                renderer.drawViewport(0, 0, 0, 3840, 1080, transform, renderer.mirrorX, renderer.mirrorY, renderer.rotation);
            } else if (renderer.sideBySide) {
                // Composes the output from three textures.
                GLES20.glViewport(0, 0, 3840, 1080);
                GLES20.glUseProgram(renderer.program);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.tex0);
                GLES20.glUniform1i(renderer.texLoc0, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.tex1);
                GLES20.glUniform1i(renderer.texLoc1, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.tex2);
                GLES20.glUniform1i(renderer.texLoc2, 2);
                GLES20.glUniform2f(renderer.resolutionLoc, renderer.viewWidth, renderer.viewHeight);
                GLES20.glUniform1f(renderer.timeLoc, 0.0f);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            } else {
                renderer.drawViewport(0, 0, 0, renderer.viewWidth, renderer.viewHeight, transform, renderer.mirrorX, renderer.mirrorY, renderer.rotation);
                int viewWidth = renderer.viewWidth;
                renderer.drawViewport(0, viewWidth, 0, viewWidth, renderer.viewHeight, transform, renderer.mirrorX, renderer.mirrorY, renderer.rotation);
            }
            GLES30.glBindVertexArray(0);
            EGL14.eglSwapBuffers(renderer.eglDisplay, renderer.eglSurface);
            if (capture) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderer.captureFbo);
                // copyPixelsFromBuffer advances the reused buffer's position, so without this
                // rewind the next capture would start at its end.
                renderer.captureBuffer.rewind();
                // RGBA bytes match the ARGB_8888 byte layout.
                GLES20.glReadPixels(0, 0, 392, 392, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, renderer.captureBuffer);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                // Each captured frame gets a new bitmap, which is passed to captureListener.
                Bitmap createBitmap = Bitmap.createBitmap(392, 392, Bitmap.Config.ARGB_8888);
                createBitmap.copyPixelsFromBuffer(renderer.captureBuffer);
                renderer.captureListener.invoke(createBitmap);
            }
        } catch (Throwable th) {
            // An error skips only this frame and logs a warning; later callbacks still render.
            Log.w("Mirror-StereoGL", "Error renderizando frame en RayNeo: " + th.getMessage());
        } finally {
            renderer.frameBusy.set(false);
        }
    }
}
