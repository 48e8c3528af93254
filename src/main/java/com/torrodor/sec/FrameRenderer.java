/*
 * The constructor starts a dedicated HandlerThread and blocks until setUp has built the EGL
 * context, the input texture, the quad and both programs on it, so every later GL call must also
 * be posted to handler. Output moves between the glasses' window surface and the pbuffer through
 * useOutput, driven by the SurfaceHolder callbacks. Depth shift maps arrive through
 * pendingMatrices, while display settings such as zoom and mirroring are volatile fields that
 * other threads can write at any time. release marks the renderer as released and tears EGL down
 * in one last task before the looper quits.
 */
package com.torrodor.sec;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.torrodor.depth.DepthEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Stereo renderer for the glasses, on its own GL thread. The captured screen arrives in
 * inputSurface; FrameAvailableListener draws each frame into the 3840x1080 side-by-side output.
 * Until the glasses' surface exists, EGL draws into a 1x1 pbuffer.
 */
public final class FrameRenderer implements SurfaceHolder.Callback {
    /**
     * The quad's -1..1 corners become 0..1 texture coordinates through uTexMatrix. Positions are
     * multiplied by uFlip.xy and then by uFlip.z, so a -1 in x or y mirrors that axis and a -1
     * rotation negates both. For example, corner (1,1) with uFlip (1,-1,-1) lands at (1*1*-1,
     * 1*-1*-1) = (-1,1).
     */
    private static final String VERTEX = "attribute vec2 aPos;\nuniform mat4 uTexMatrix;\nuniform vec3 uFlip;\nvarying vec2 vUv;\n"
            + "void main() {\n  vUv = (uTexMatrix * vec4(aPos * 0.5 + 0.5, 0.0, 1.0)).xy;\n"
            + "  gl_Position = vec4(aPos * uFlip.xy * uFlip.z, 0.0, 1.0);\n}\n";
    /**
     * SurfaceTexture frames can only be read through samplerExternalOES, which needs the extension
     * line at the top.
     */
    private static final String FRAME_FRAGMENT = "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
            + "uniform samplerExternalOES uInput;\nvarying vec2 vUv;\nvoid main() { gl_FragColor = texture2D(uInput, vUv); }\n";
    /**
     * Full-screen quad with plain 0..1 coordinates and no transform or flip, used for the
     * side-by-side pass.
     */
    private static final String STEREO_VERTEX = "attribute vec2 aPos;\nvarying vec2 vUv;\n"
            + "void main() { vUv = aPos * 0.5 + 0.5; gl_Position = vec4(aPos, 0.0, 1.0); }\n";
    // Left half: the left eye, shifted by tex1; right half: the right eye, shifted by tex2.
    private static final String STEREO_FRAGMENT = "precision mediump float;\nuniform sampler2D tex0;\nuniform sampler2D tex1;\n"
            + "uniform sampler2D tex2;\nvarying vec2 vUv;\nvoid main() {\n  vec2 uv = vec2(fract(vUv.x * 2.0), vUv.y);\n"
            + "  float shift = vUv.x < 0.5 ? texture2D(tex1, uv).r : texture2D(tex2, uv).r;\n"
            + "  gl_FragColor = texture2D(tex0, vec2(uv.x + shift, uv.y));\n}\n";

    /**
     * All GL and EGL work of this renderer runs on this thread, because the context is made
     * current only here.
     */
    public final HandlerThread thread = new HandlerThread("M3D-StereoGL");
    public final Handler handler;
    /**
     * Written by release on the caller's thread; useOutput checks it, so a surface callback queued
     * after release does not touch EGL again.
     */
    public volatile boolean released;
    public final AtomicBoolean frameBusy = new AtomicBoolean(false);
    /**
     * Holds the latest pair of shift maps; a newer set() replaces a pair not yet read, so only the
     * most recent pair is ever waiting.
     */
    public final AtomicReference<MatrixPair> pendingMatrices = new AtomicReference<>();
    /**
     * Direct buffer for one 392x392 RGBA frame, 392*392*4 = 614,656 bytes, the same size as
     * captureFbo; native byte order matches what GL writes.
     */
    public final ByteBuffer captureBuffer = ByteBuffer.allocateDirect(392 * 392 * 4).order(ByteOrder.nativeOrder());

    /** Size of the captured screen. */
    public volatile int srcWidth;
    public volatile int srcHeight;
    /** One eye's half of the side-by-side output. */
    public int viewWidth = 1920;
    /**
     * setUp allocates renderFbo at viewWidth x viewHeight, so changing these fields later does not
     * resize it.
     */
    public int viewHeight = 1080;
    public volatile String scaleMode = "16:9";
    public volatile float zoom = 1.0f;
    /** Factors of the drawn picture: -1 mirrors that axis; rotation -1 turns it by 180 degrees. */
    public volatile float mirrorX = 1.0f;
    public volatile float mirrorY = -1.0f;
    public volatile float rotation = 1.0f;
    public volatile boolean monoMode;
    public volatile boolean sideBySide = true;
    /**
     * These defaults never open the gate and ignore any bitmap, so a renderer whose owner sets
     * nothing does no depth work.
     */
    public volatile Function0<Boolean> captureGate = () -> false;
    public volatile Function1<Bitmap, Unit> captureListener = bitmap -> Unit.INSTANCE;

    public SurfaceTexture surfaceTexture;
    public Surface inputSurface;
    public EGLDisplay eglDisplay;
    public EGLSurface eglSurface;
    private EGLContext eglContext;
    private EGLConfig eglConfig;
    /**
     * Kept apart from eglSurface so useOutput can fall back to it and never destroys it.
     */
    private EGLSurface pbufferSurface;
    public int vertexArray;
    public int renderFbo;
    public int captureFbo;
    public int program;
    public int tex0;
    public int tex1;
    public int tex2;
    public int texLoc0;
    public int texLoc1;
    public int texLoc2;
    public int resolutionLoc;
    public int timeLoc;
    private int inputTex;
    private int frameProgram;
    private int texMatrixLoc;
    private int flipLoc;

    public FrameRenderer(SurfaceHolder output, int srcWidth, int srcHeight) {
        this.srcWidth = srcWidth;
        // Must be set before setUp runs, because setUp sizes the SurfaceTexture buffer from these
        // values.
        this.srcHeight = srcHeight;
        thread.start();
        // The Handler is bound to the new thread's looper, so posted tasks run there one at a time
        // in the order they were posted.
        handler = new Handler(thread.getLooper());
        // The caller needs inputSurface at once, so set-up on the GL thread is awaited.
        CountDownLatch ready = new CountDownLatch(1);
        handler.post(() -> {
            try {
                setUp();
            } finally {
                // countDown sits in finally, so a setUp that throws still releases the waiting
                // caller instead of blocking it forever.
                ready.countDown();
            }
        });
        try {
            ready.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and construction goes on without waiting, so setUp
            // may still be running when the constructor returns.
            Thread.currentThread().interrupt();
        }
        // A callback added now only hears of later surface events, so a surface that is already
        // valid is handed over by calling surfaceCreated directly.
        output.addCallback(this);
        Surface existing = output.getSurface();
        if (existing != null && existing.isValid()) {
            surfaceCreated(output);
        }
    }

    private void setUp() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions are written into version[0] and version[1] and not used
        // afterwards.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, 0x40 /* EGL_OPENGL_ES3_BIT */, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first matching config is kept; the returned match count is not read.
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, new int[1], 0);
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        // A 1x1 pbuffer lets the context be made current before any window exists, so textures and
        // programs can be built at once.
        pbufferSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        eglSurface = pbufferSurface;
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

        // SurfaceTexture delivers frames only to GL_TEXTURE_EXTERNAL_OES textures, so the input
        // texture uses that target.
        inputTex = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(inputTex);
        // Producers writing to inputSurface get the captured screen's size as their default buffer
        // size.
        surfaceTexture.setDefaultBufferSize(srcWidth, srcHeight);
        // Passing handler makes frame-available notifications arrive on the GL thread, where the
        // context is current.
        surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(this), handler);
        inputSurface = new Surface(surfaceTexture);

        // One quad, drawn as a triangle strip.
        int[] ids = new int[1];
        GLES30.glGenVertexArrays(1, ids, 0);
        vertexArray = ids[0];
        GLES30.glBindVertexArray(vertexArray);
        GLES20.glGenBuffers(1, ids, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
        // Corners in strip order (-1,-1), (1,-1), (-1,1), (1,1): four vertices make two triangles
        // that cover the whole viewport.
        FloatBuffer quad = FloatBuffer.wrap(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        // 8 floats * 4 bytes = 32 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 8 * 4, quad, GLES20.GL_STATIC_DRAW);
        // link binds aPos to attribute 0, so this tightly packed two-float layout feeds the
        // position of both programs.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(0);
        // Unbinding the vertex array keeps later buffer binds from changing the quad's saved
        // state.
        GLES30.glBindVertexArray(0);

        tex0 = newTexture(GLES20.GL_TEXTURE_2D);
        // tex0 is the color target of renderFbo at one eye's size, 1920x1080 by default.
        renderFbo = newFramebuffer(tex0, viewWidth, viewHeight);
        // The 392x392 capture texture's id is kept only through the framebuffer attachment;
        // captureBuffer matches its size.
        captureFbo = newFramebuffer(newTexture(GLES20.GL_TEXTURE_2D), 392, 392);
        // tex1 and tex2 get no storage here; updateMatrices allocates it on every upload.
        tex1 = newTexture(GLES20.GL_TEXTURE_2D);
        tex2 = newTexture(GLES20.GL_TEXTURE_2D);

        frameProgram = link(VERTEX, FRAME_FRAGMENT);
        texMatrixLoc = GLES20.glGetUniformLocation(frameProgram, "uTexMatrix");
        flipLoc = GLES20.glGetUniformLocation(frameProgram, "uFlip");
        program = link(STEREO_VERTEX, STEREO_FRAGMENT);
        texLoc0 = GLES20.glGetUniformLocation(program, "tex0");
        texLoc1 = GLES20.glGetUniformLocation(program, "tex1");
        texLoc2 = GLES20.glGetUniformLocation(program, "tex2");
        resolutionLoc = GLES20.glGetUniformLocation(program, "resolution");
        timeLoc = GLES20.glGetUniformLocation(program, "time");
    }

    /**
     * Every texture made here uses linear filtering and edge clamping, so the stereo pass, which
     * samples at uv.x + shift, repeats the border pixel past 0..1 instead of wrapping.
     */
    private static int newTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /**
     * Gives texture RGBA8 storage of width x height with no initial data, attaches it as color 0
     * of a new framebuffer, and rebinds the default framebuffer before returning; texture stays
     * bound to GL_TEXTURE_2D.
     */
    private static int newFramebuffer(int texture, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return ids[0];
    }

    private static int link(String vertexSource, String fragmentSource) {
        int id = GLES20.glCreateProgram();
        int[] types = {GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER};
        String[] sources = {vertexSource, fragmentSource};
        for (int i = 0; i < 2; i++) {
            int shader = GLES20.glCreateShader(types[i]);
            GLES20.glShaderSource(shader, sources[i]);
            GLES20.glCompileShader(shader);
            GLES20.glAttachShader(id, shader);
        }
        // aPos is pinned to location 0 before linking, to match the quad's attribute pointer in
        // setUp.
        GLES20.glBindAttribLocation(id, 0, "aPos");
        GLES20.glLinkProgram(id);
        return id;
    }

    /** Draws the captured screen into fbo's rectangle (x, y, w, h). */
    public void drawViewport(int fbo, int x, int y, int w, int h, float[] transform, float mirrorX, float mirrorY, float rotation) {
        // Framebuffer 0 draws into the current EGL surface, which is the glasses' window or the
        // pbuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glViewport(x, y, w, h);
        GLES20.glUseProgram(frameProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTex);
        // transform is read as 16 floats in column-major order, since transpose is false.
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, transform, 0);
        GLES20.glUniform3f(flipLoc, mirrorX, mirrorY, rotation);
        // Draws four strip vertices from whichever vertex array is bound; setUp leaves none bound,
        // so the caller must bind vertexArray first.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Uploads the eyes' shift maps (DepthEngine.RES square) into tex1 and tex2. */
    public void updateMatrices(float[] left, float[] right) {
        // Each array needs at least DepthEngine.RES * DepthEngine.RES floats, row by row; R16F
        // storage keeps negative shifts, which an unsigned 8-bit format would clamp to zero.
        float[][] maps = {left, right};
        int[] textures = {tex1, tex2};
        for (int i = 0; i < 2; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // glTexImage2D reallocates the texture on each call, so a call must run on the GL
            // thread with the context current.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_R16F, DepthEngine.RES, DepthEngine.RES, 0,
                    GLES30.GL_RED, GLES20.GL_FLOAT, FloatBuffer.wrap(maps[i]));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the Surface is handed over; the EGL switch is posted because it must run on the
        // thread that owns the context.
        handler.post(() -> useOutput(holder.getSurface()));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Switching back to the pbuffer before the window goes away keeps the context current on a
        // surface that stays valid.
        handler.post(() -> useOutput(null));
    }

    private void useOutput(Surface surface) {
        if (released) {
            return;
        }
        EGLSurface old = eglSurface;
        // A null surface means the pbuffer; any other surface gets a new window surface with
        // default attributes.
        eglSurface = surface == null ? pbufferSurface
                : EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        // The old surface is destroyed only after the new one is current, and never when it was
        // the pbuffer, which must outlive every switch.
        if (old != pbufferSurface) {
            EGL14.eglDestroySurface(eglDisplay, old);
        }
    }

    /** Stops drawing and frees the input, GL and EGL on the GL thread, which then ends. */
    public void release() {
        released = true;
        // inputSurface is released at once on the calling thread; the SurfaceTexture behind it is
        // freed later, on the GL thread.
        inputSurface.release();
        handler.post(() -> {
            surfaceTexture.release();
            // The context is detached from the thread before it is destroyed, and eglTerminate
            // then releases what remains on the display.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglTerminate(eglDisplay);
        });
        // quitSafely still runs the teardown posted above and everything queued before it; tasks
        // posted after this point are dropped.
        thread.quitSafely();
    }
}
