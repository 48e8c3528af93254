/*
 * Robolectric tests of DepthEngine and DepthPost: one runs the model on a two-tone bitmap, one
 * checks refusal once the demo has expired, and the rest check DepthPost's normalize, blur, gamma,
 * edge-mask, resize and size checks against hand-worked values.
 */
package com.torrodor.depth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DepthEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DepthPost post = DepthPost.INSTANCE;

    @Test
    public void runsTheModelOnABitmap() {
        // Left 100x100 square near white, right half dark gray, so the depth map must vary across
        // the frame.
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                frame.setPixel(x, y, Color.rgb(250, 240, 230));
            }
        }
        try (DepthEngine engine = new DepthEngine(context, DepthEngine.MODEL_FP16, true)) {
            // Expects isFp16 to be false: the FP16 request ends on the FP32 model.
            assertTrue("FP16 falls back to the FP32 model", !engine.isFp16());
            float[] depth = engine.depth(frame, 64, 48);
            assertEquals(64 * 48, depth.length);
            float min = 1, max = 0;
            for (float d : depth) {
                min = Math.min(min, d);
                max = Math.max(max, d);
            }
            // Output must lie in 0..1, and the two regions must span more than half of that range.
            assertTrue(min >= 0 && max <= 1 && max - min > 0.5f);
        }
    }

    @Test
    public void refusesToStartOnceTheDemoHasExpired() {
        // A first launch 31 minutes back counts as expired; commit writes synchronously, so the
        // constructor reads the new value.
        context.getSharedPreferences("3d_demo_preferences", Context.MODE_PRIVATE).edit()
                .putLong("demo_first_launch_time", System.currentTimeMillis() - 31 * 60000L).commit();
        assertThrows(SecurityException.class, () -> new DepthEngine(context, DepthEngine.MODEL_FP32, true));
    }

    @Test
    public void normalizeGaussianAndGamma() {
        // A constant input has zero range; the expected output is all zeros rather than 0/0.
        assertArrayEquals(new float[3], post.normalizeMinMax(new float[]{4, 4, 4}), 0f);
        // Each value maps to (v-2)/(6-2), so 4 gives 0.5.
        assertArrayEquals(new float[]{0f, 0.5f, 1f}, post.normalizeMinMax(new float[]{2, 4, 6}), 1e-5f);

        float[] ones = new float[7 * 7];
        java.util.Arrays.fill(ones, 1f);
        float[] blurred = post.separableGaussian(ones, 7, 7);
        // The center keeps 1, because the whole kernel falls inside the grid and its weights add
        // up to 1.
        assertEquals(1f, blurred[3 * 7 + 3], 1e-5f);
        // At the corner each pass keeps only the in-range share of the kernel, 0.6257, so two
        // passes give about 0.3915.
        assertEquals(0.6257f * 0.6257f, blurred[0], 1e-3f);

        // 0.5 maps to about 0.42, and an input of 3 is clamped to 1.
        assertEquals(0.42f, post.applyGamma(0.5f), 0.005f);
        assertEquals(1f, post.applyGamma(3f), 0f);
    }

    @Test
    public void edgeMaskKeepsDepthOnEdges() {
        // Three planes of 36 values each: channel c of pixel i sits at c*plane + i.
        int w = 6, h = 6, plane = w * h;
        float[] rgb = new float[plane * 3];
        for (int i = 0; i < plane; i++) {
            float v = i % w < 3 ? 0f : 255f; // a vertical edge between columns 2 and 3
            rgb[i] = rgb[plane + i] = rgb[2 * plane + i] = v;
        }
        float[] smoothed = new float[plane];
        float[] original = new float[plane];
        java.util.Arrays.fill(original, 1f);
        float[] out = post.applyEdgeMask(smoothed, original, rgb, w, h);
        // Column 1 lies in flat color, so the output takes the smoothed value 0.
        assertEquals("flat: smoothed", 0f, out[2 * w + 1], 1e-6f);
        // Column 3 borders the edge, so the output stays near the original value 1.
        assertEquals("edge: original", 1f, out[2 * w + 3], 0.02f);
    }

    @Test
    public void resizeAndSizeErrors() {
        float[] src = {0, 1, 2, 3};
        // A resize to the same size returns the input array itself.
        assertSame(src, post.resizeBilinear(src, 2, 2, 2, 2));
        float[] up = post.resizeBilinear(new float[]{0, 4}, 2, 1, 4, 1);
        // Half-pixel sampling gives source x of -0.25, 0.25, 0.75 and 1.25, clamped to 0..1 and
        // scaled by 4: 0, 1, 3, 4.
        assertArrayEquals(new float[]{0, 1, 3, 4}, up, 1e-6f);

        // Depth has 3 values but 2x2 needs 4, while the 12 rgb values do fit 3 planes of 4.
        assertThrows(IllegalArgumentException.class, () -> post.postProcess(new float[3], new float[12], 2, 2));
        // Depth fits, but 4 rgb values cannot hold 3 planes of 4.
        assertThrows(IllegalArgumentException.class, () -> post.postProcess(new float[4], new float[4], 2, 2));
    }
}
