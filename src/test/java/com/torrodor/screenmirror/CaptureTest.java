/*
 * Drives the capture flow end to end under Robolectric and checks the service, the activity's
 * views and the frame renderer. Each test presses the start button, answers the screen-capture
 * permission request, and builds the service from the intent the activity started. A second
 * display added before each test plays the glasses, and the GL shadow records every viewport so
 * the framing math can be read back. Renderer work runs on its own handler thread through frame
 * and drain, and worker-thread results are awaited by submitting empty tasks. tearDown stops
 * capture because the service's mirroring flag and size fields are static and later tests read
 * them.
 */
package com.torrodor.screenmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.Display;

import com.torrodor.sec.FrameAvailableListener;
import com.torrodor.sec.FrameRenderer;
import com.torrodor.sec.MatrixPair;
import com.torrodor.stubs.ShadowMediaProjection;
import com.torrodor.stubs.ShadowMediaProjectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone is 411 by 891 dp at xhdpi, a factor of 2, giving 822 by 1782 pixels; the virtual
 * display sizes asserted below come from that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi",
        shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjection.class, CaptureTest.RecordingGLES20.class})
public class CaptureTest {
    /** Robolectric's GL stand-in, also recording each glViewport. */
    @Implements(android.opengl.GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so it outlives each test; frameRect clears it before rendering so that index 0
         * is that frame's first viewport.
         */
        static final List<int[]> viewports = new ArrayList<>();

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            // Stored as x, y, width, height in that order, which is how frameRect's expected
            // arrays read.
            viewports.add(new int[]{x, y, width, height});
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    // Display id of the added glasses display; tests remove it to act out unplugging the glasses.
    private int glasses;

    @Before
    public void setUp() {
        // A 960 by 540 dp display whose name marks it as the glasses; MainActivityTest shows that
        // a display with another name does not count.
        glasses = ShadowDisplayManager.addDisplay("w960dp-h540dp", "RayNeo Air");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities(); // the notification permission request
    }

    @After
    public void tearDown() {
        // Capture is stopped after each test, because ScreenMirrorService.mirroring is static and
        // the next test asserts on it.
        activity.stopCapture();
    }

    /** The button, the permission answer, then the service started as Android would. */
    private ScreenMirrorService pressStart(int resultCode) {
        // The click launches the capture permission request, which is read back and answered with
        // resultCode.
        activity.btnToggleMirror.performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, resultCode, new Intent());
        // The activity starts the service only on a granted answer; on a refusal nothing is queued
        // and null is returned.
        Intent start = shadowOf(app).getNextStartedService();
        if (start == null) {
            return null;
        }
        // Robolectric does not run started services itself, so the service is built from that same
        // intent and its start command runs once.
        ScreenMirrorService service = Robolectric.buildService(ScreenMirrorService.class, start).create().startCommand(0, 1).get();
        // Runs main-looper work posted during startup, up to one second ahead, so the renderer and
        // status views are in place before the asserts.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return service;
    }

    @Test
    public void startThenStopWithGlasses() {
        ScreenMirrorService service = pressStart(Activity.RESULT_OK);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("🥽 3D Screen Mirror Activo", notification.extras.getString(Notification.EXTRA_TITLE));
        Display virtual = service.getVirtualDisplay().getDisplay();
        // 822 by 1782 is the phone's 411 by 891 dp times the xhdpi factor of 2, so the virtual
        // display covers the full screen.
        assertEquals(822, virtual.getWidth());
        assertEquals(1782, virtual.getHeight());
        assertTrue(ScreenMirrorService.mirroring);
        // The activity holds an active dialog while mirroring; the stop below clears it.
        assertNotNull(activity.getActiveDialog());
        assertEquals("🟢 3D Capture & Conversion Active", activity.tvServiceStatus.getText().toString());
        assertEquals("⏹  STOP 3D CAPTURE", activity.btnToggleMirror.getText().toString());

        // A second click on the same button stops capture.
        activity.btnToggleMirror.performClick();
        assertFalse(ScreenMirrorService.mirroring);
        assertNull(service.getVirtualDisplay());
        assertNull(activity.getActiveDialog());
        assertNull(activity.frameRenderer);
        // Stopping reaches the service as a new start intent carrying ACTION_STOP.
        assertEquals("com.torrodor.screenmirror.ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
        assertEquals("⚪ Idle — Press button to start", activity.tvServiceStatus.getText().toString());
    }

    @Test
    public void projectionStoppedBySystemEndsCapture() {
        ScreenMirrorService service = pressStart(Activity.RESULT_OK);
        // Stops the projection the way the system would; the activity side tears down once the
        // callback runs on the main looper.
        service.getMediaProjection().stop();
        ShadowLooper.idleMainLooper();
        assertFalse(ScreenMirrorService.mirroring);
        assertNull(activity.frameRenderer);
        assertEquals("▶  START 3D CAPTURE", activity.btnToggleMirror.getText().toString());
    }

    @Test
    public void losingTheGlassesStopsCapture() {
        pressStart(Activity.RESULT_OK);
        // Removing the display stands for unplugging; the display listener fires only after the
        // looper idles.
        ShadowDisplayManager.removeDisplay(glasses);
        ShadowLooper.idleMainLooper();
        assertFalse(ScreenMirrorService.mirroring);
        assertNull(activity.frameRenderer);
        assertTrue(activity.tvGlassesStatus.getText().toString().contains("not detected"));
    }

    @Test
    public void refusals() {
        // Cancelled permission: nothing starts.
        assertNull(pressStart(Activity.RESULT_CANCELED));
        assertNull(activity.frameRenderer);

        // The service without a valid capture surface stops itself.
        Intent start = new Intent(app, ScreenMirrorService.class).setAction("com.torrodor.screenmirror.ACTION_START")
                .putExtra("extra_result_code", Activity.RESULT_OK).putExtra("extra_result_data", new Intent());
        // Started directly with an empty result Intent, with no activity involved.
        ScreenMirrorService service = Robolectric.buildService(ScreenMirrorService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(ScreenMirrorService.mirroring);

        // No glasses: a toast, no capture request.
        ShadowDisplayManager.removeDisplay(glasses);
        ShadowLooper.idleMainLooper();
        activity.btnToggleMirror.performClick();
        assertEquals("⚠️ Connect your RayNeo glasses via USB-C before starting", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Expired demo: the expired dialog, no capture request; the service refuses too.
        app.getSharedPreferences("3d_demo_preferences", Context.MODE_PRIVATE).edit()
                .putLong("demo_first_launch_time", System.currentTimeMillis() - 31 * 60000L).commit();
        // The glasses come back, so the expired demo is the only thing blocking the request.
        ShadowDisplayManager.addDisplay("w960dp-h540dp", "RayNeo Air");
        activity.btnToggleMirror.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Demo Expired"));
        // The same direct start intent as before is now refused because of the expired demo.
        service = Robolectric.buildService(ScreenMirrorService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aspectButtonCyclesModes() {
        pressStart(Activity.RESULT_OK);
        // From the starting mode, the first click selects crop and the next selects auto; the
        // renderer field follows each click.
        activity.btnAspectRatio.performClick();
        assertEquals("🔍 Fill (Zoom)", activity.btnAspectRatio.getText().toString());
        assertEquals("Framing: Smart Crop (No borders)", ShadowToast.getTextOfLatestToast());
        assertEquals("crop", activity.frameRenderer.scaleMode);
        activity.btnAspectRatio.performClick();
        assertEquals("📐 Auto (Fit)", activity.btnAspectRatio.getText().toString());
        assertEquals("auto", activity.frameRenderer.scaleMode);
    }

    @Test
    public void flipButtonTogglesVerticalCorrection() {
        pressStart(Activity.RESULT_OK);
        // The renderer starts with mirrorY at -1, a vertical flip, and one click sets it to 1.
        assertEquals(-1.0f, activity.frameRenderer.mirrorY, 0f);
        activity.btnFlipV.performClick();
        assertEquals("↕  V", activity.btnFlipV.getText().toString());
        assertEquals("Vertical orientation: Normal", ShadowToast.getTextOfLatestToast());
        assertEquals(1.0f, activity.frameRenderer.mirrorY, 0f);
    }

    @Test
    public void stereoSwitchAndSlidersReachTheRenderer() {
        // Set before any capture exists: zoom progress 80 reads 1.30x, depth 12 reads 12.0, and
        // convergence 50 reads 0.50.
        activity.switchModo3D.setChecked(false);
        activity.seekZoom.setProgress(80);
        activity.seekDepth.setProgress(12);
        activity.seekConvergence.setProgress(50);
        assertEquals("1.30x", activity.tvZoomVal.getText().toString());
        assertEquals("12.0", activity.tvDepthVal.getText().toString());
        assertEquals("0.50", activity.tvConvVal.getText().toString());
        assertEquals(12.0f, activity.getConversionConfig().getDepthStrength(), 0f);
        // The config's zoom factor holds 0.5, the convergence value, while the renderer below gets
        // 1.30 as its zoom.
        assertEquals(0.5f, activity.getConversionConfig().getZoomFactor(), 0f);

        // A renderer created later starts from these settings, and follows later changes.
        pressStart(Activity.RESULT_OK);
        FrameRenderer renderer = activity.frameRenderer;
        assertFalse(renderer.sideBySide);
        assertEquals(1.3f, renderer.zoom, 1e-6f);
        // Changed after creation, these reach the same renderer object; zoom progress 50 gives
        // 1.0.
        activity.switchModo3D.setChecked(true);
        activity.seekZoom.setProgress(50);
        assertTrue(renderer.sideBySide);
        assertEquals(1.0f, renderer.zoom, 1e-6f);
    }

    // Runs one frame-available callback on the renderer's handler thread, as a captured frame
    // would, then waits for it to finish.
    private static void frame(FrameRenderer renderer) throws Exception {
        renderer.handler.post(() -> new FrameAvailableListener(renderer).onFrameAvailable(renderer.surfaceTexture));
        drain(renderer);
    }

    // A handler runs posted tasks in order, so once this latch counts down, every task posted
    // before it has finished.
    private static void drain(FrameRenderer renderer) throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        renderer.handler.post(done::countDown);
        done.await();
    }

    @Test
    public void depthLoopFromCapturedFrameToNextFramePair() throws Exception {
        pressStart(Activity.RESULT_OK);
        // Awaiting an empty task lets earlier work on the executor finish first, here the start of
        // the depth engine.
        activity.getWorkExecutor().submit(() -> { }).get();
        assertNotNull("the depth engine starts with the app", activity.getDepthEngine());
        FrameRenderer renderer = activity.frameRenderer;

        // The first frame feeds the depth engine.
        frame(renderer);
        // depth, then the dispatch task, both on the worker thread
        activity.getWorkExecutor().submit(() -> { }).get();
        activity.getWorkExecutor().submit(() -> { }).get();
        float[] depth = activity.getLatestMatrix().get();
        // The depth map is a square grid of 392 by 392 floats.
        assertEquals(392 * 392, depth.length);
        MatrixPair pair = renderer.pendingMatrices.get();
        // Worked shift: 7.0 times (first depth value minus 0.35), divided by the source width and
        // halved; the view and projection matrices carry it with opposite signs.
        float expected = 7.0f * (depth[0] - 0.35f) / renderer.srcWidth / 2;
        assertEquals(expected, pair.viewMatrix[0], 1e-7f);
        assertEquals(-expected, pair.projMatrix[0], 1e-7f);

        frame(renderer);
        assertNull("consumed on the next frame", renderer.pendingMatrices.get());
    }

    // Sets the mode and source size directly on the renderer, renders one frame, and returns its
    // first viewport as x, y, width, height.
    private int[] frameRect(FrameRenderer renderer, String mode, int srcWidth, int srcHeight) throws Exception {
        renderer.scaleMode = mode;
        renderer.srcWidth = srcWidth;
        renderer.srcHeight = srcHeight;
        RecordingGLES20.viewports.clear();
        frame(renderer);
        return RecordingGLES20.viewports.get(0);
    }

    @Test
    public void frameSizeRulesPerMode() throws Exception {
        pressStart(Activity.RESULT_OK);
        // Each case is centred in a 1920 by 1080 eye view. For example, auto with 2400 by 1080
        // scales to width 1920 and a height near 1920 × 1080 / 2400 = 864, leaving 108 above.
        FrameRenderer renderer = activity.frameRenderer;
        // 16:9 in the 1920x1080 eye view: a wider landscape source overflows the width; portrait fits the height.
        assertEquals("[-240, 0, 2400, 1080]", java.util.Arrays.toString(frameRect(renderer, "16:9", 2400, 1080)));
        // Landscape 2400 by 1080 keeps height 1080 and width 2400, with its left edge at (1920 −
        // 2400) / 2 = −240. Portrait 1080 by 2400 keeps height 1080 with width 1080 × 1080 / 2400
        // = 486, placed at (1920 − 486) / 2 = 717.
        assertEquals("[717, 0, 486, 1080]", java.util.Arrays.toString(frameRect(renderer, "16:9", 1080, 2400)));
        // crop covers the whole view, keeping the source's aspect
        assertEquals("[0, -1593, 1920, 4266]", java.util.Arrays.toString(frameRect(renderer, "crop", 1080, 2400)));
        // Crop of 1080 by 2400 fills width 1920 with height 1920 × 2400 / 1080 ≈ 4266, top at
        // (1080 − 4266) / 2 = −1593. For 3840 by 1080 it keeps height 1080, with x at (1920 −
        // 3840) / 2 = −960.
        assertEquals("[-960, 0, 3840, 1080]", java.util.Arrays.toString(frameRect(renderer, "crop", 3840, 1080)));
        // auto fits the whole source inside the view
        assertEquals("[0, 108, 1920, 863]", java.util.Arrays.toString(frameRect(renderer, "auto", 2400, 1080)));
    }

    @Test
    public void rotationWhileMirroringResizesVirtualDisplay() {
        ScreenMirrorService service = pressStart(Activity.RESULT_OK);
        // Rotating swaps the default display to 891 by 411 dp; the virtual display, the renderer's
        // source width and the activity's width all follow at 1782 by 822.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w891dp-h411dp-xhdpi");
        ShadowLooper.idleMainLooper();
        Display virtual = service.getVirtualDisplay().getDisplay();
        assertEquals(1782, virtual.getWidth());
        assertEquals(822, virtual.getHeight());
        assertEquals(1782, activity.frameRenderer.srcWidth);
        assertEquals(1782, activity.getScreenWidth());
    }

    @Test
    public void checkOrientationResizesOnSizeChangeOnly() {
        ScreenMirrorService service = pressStart(Activity.RESULT_OK);
        // Changing only the static density must not cause a resize, so checkOrientation leaves it
        // at 100.
        ScreenMirrorService.screenDensity = 100;
        ScreenMirrorService.checkOrientation(service);
        assertEquals("density alone does nothing", 100, ScreenMirrorService.screenDensity);

        // A width that no longer matches the real display makes checkOrientation re-read the
        // metrics, giving width 822 and density 320 (the xhdpi value), and resize the virtual
        // display.
        ScreenMirrorService.screenWidth = 1;
        ScreenMirrorService.checkOrientation(service);
        assertEquals(822, ScreenMirrorService.screenWidth);
        assertEquals(320, ScreenMirrorService.screenDensity);
        assertEquals(822, service.getVirtualDisplay().getDisplay().getWidth());
    }
}
