/*
 * Post-processes a single-channel depth map that lines up with a planar RGB image (R plane, then
 * G, then B, each w*h floats). postProcess checks the sizes, then runs min-max normalization, a
 * 5-tap separable Gaussian blur and a luma-Laplacian blend between blurred and unblurred depth,
 * then a 1.25 gamma per pixel. resizeBilinear rescales a float plane on its own. GAUSS and
 * EDGE_KERNEL are built once in the static block and shared by all calls. Their getters hand out
 * the arrays themselves, so writing into them changes every later result.
 */
package com.torrodor.depth;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class DepthPost {
    public static final float EDGE_GAIN = 12.0f;
    public static final float GAMMA = 1.25f;
    public static final float SIGMA_S = 2.0f;
    public static final DepthPost INSTANCE = new DepthPost();
    public static final int KERNEL = 5;
    private static final float[] GAUSS = new float[KERNEL];
    public static final float LUMA_R = 0.299f;
    public static final float LUMA_G = 0.587f;
    public static final float LUMA_B = 0.114f;
    private static final float[] EDGE_KERNEL = {-1.0f, -1.0f, -1.0f, -1.0f, 8.0f, -1.0f, -1.0f, -1.0f, -1.0f};

    private DepthPost() {
    }

    /**
     * Subtracts the minimum and divides by the range plus 1e-6, giving values in [0, 1). Example:
     * {2, 4, 6} gives 0, 0.5 and about 0.9999998. Empty input gives an empty array.
     */
    public final float[] normalizeMinMax(float[] raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        float minv = Float.MAX_VALUE;
        float maxv = -Float.MAX_VALUE;
        for (float d : raw) {
            if (d < minv) {
                minv = d;
            }
            if (d > maxv) {
                maxv = d;
            }
        }
        float range = maxv - minv;
        float[] floats = new float[raw.length];
        // Constant input has no spread to scale, so it gives all zeros.
        if (range == 0.0f) {
            return floats;
        }
        int length = raw.length;
        for (int i = 0; i < length; i++) {
            float x = raw[i];
            floats[i] = (x - minv) / (1.0E-6f + range);
        }
        return floats;
    }

    /**
     * Blurs rows into tmp, then columns of tmp into out. Taps that fall outside the image are
     * dropped without renormalizing, so border pixels lose weight: a corner keeps only 3 of 5 taps
     * per axis. src must hold at least w*h values.
     */
    public final float[] separableGaussian(float[] src, int w, int h) {
        Intrinsics.checkNotNullParameter(src, "src");
        float[] tmp = new float[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                float acc = 0.0f;
                for (int k = 0; k < KERNEL; k++) {
                    // Subtracting 2 centres the kernel, so k runs over offsets -2 to +2.
                    int xx = (x + k) - 2;
                    if (xx >= 0 && xx < w) {
                        acc += src[xx + row] * GAUSS[k];
                    }
                }
                tmp[row + x] = acc;
            }
        }
        float[] out = new float[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                float acc = 0.0f;
                for (int k = 0; k < KERNEL; k++) {
                    int yy = (y + k) - 2;
                    if (yy >= 0 && yy < h) {
                        acc += tmp[(yy * w) + x] * GAUSS[k];
                    }
                }
                out[row + x] = acc;
            }
        }
        return out;
    }

    /**
     * Luma uses 0.299/0.587/0.114 weights over rgb values divided by 255. The 3x3 Laplacian of
     * luma then sets how much smoothed depth replaces original depth at each pixel.
     */
    public final float[] applyEdgeMask(float[] smoothed, float[] original, float[] rgb, int w, int h) {
        Intrinsics.checkNotNullParameter(smoothed, "smoothed");
        Intrinsics.checkNotNullParameter(original, "original");
        Intrinsics.checkNotNullParameter(rgb, "rgb");
        int plane = w * h;
        float[] luma = new float[plane];
        for (int i = 0; i < plane; i++) {
            luma[i] = (((LUMA_R * rgb[i]) + (LUMA_G * rgb[i + plane])) + (LUMA_B * rgb[i + (plane * 2)])) / 255.0f;
        }
        float[] edge = new float[plane];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                float acc = 0.0f;
                int k = 0;
                for (int yy = -1; yy < 2; yy++) {
                    int ny = y + yy;
                    for (int xx = -1; xx < 2; xx++) {
                        float weight = EDGE_KERNEL[k];
                        // k is advanced before the bounds check so each weight stays matched to
                        // its offset even when a neighbour is skipped.
                        k++;
                        int nx = x + xx;
                        // Skipping outside neighbours breaks the kernel's zero sum at borders. A
                        // flat corner of luma L gives 1·L − 3·0.125·L = 0.625L, so corners read as
                        // edges.
                        if (nx >= 0 && nx < w && ny >= 0 && ny < h) {
                            acc += luma[(ny * w) + nx] * weight;
                        }
                    }
                }
                // Strong edges keep the original depth, flat areas take the smoothed one
                float mask = clamp((float) Math.exp(-Math.abs(acc) * EDGE_GAIN), 0.0f, 1.0f);
                int idx = row + x;
                // Example: acc 0 gives mask 1, which is fully smoothed. |acc| = 0.1 gives mask
                // e^−1.2 ≈ 0.30, which is 30% smoothed and 70% original.
                edge[idx] = (smoothed[idx] * mask) + (original[idx] * (1.0f - mask));
            }
        }
        return edge;
    }

    public final float applyGamma(float v) {
        // Negative input clamps to 0. Midtones darken: 0.5 becomes about 0.42.
        return (float) Math.pow(clamp(v, 0.0f, 1.0f), GAMMA);
    }

    private final float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Throws IllegalArgumentException unless raw has w*h values and rgb has 3·w·h.
     */
    public final float[] postProcess(float[] raw, float[] rgb, int w, int h) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        Intrinsics.checkNotNullParameter(rgb, "rgb");
        int plane = w * h;
        if (raw.length != plane) {
            throw new IllegalArgumentException("raw != w·h");
        }
        if (rgb.length != plane * 3) {
            throw new IllegalArgumentException("rgb debe ser planar C=3");
        }
        float[] a = normalizeMinMax(raw);
        float[] b = separableGaussian(a, w, h);
        // The normalized map, not raw, is the "original" here, so blended values stay in the
        // normalized range.
        float[] c = applyEdgeMask(b, a, rgb, w, h);
        float[] out = new float[plane];
        for (int i = 0; i < plane; i++) {
            out[i] = applyGamma(c[i]);
        }
        return out;
    }

    /**
     * Maps pixel centres with a half-pixel offset. Example: width 4 to 2 gives sx 2, so output 0
     * samples at 0.5, the mean of src[0] and src[1], and output 1 is the mean of src[2] and
     * src[3]. Equal sizes return src itself.
     */
    public final float[] resizeBilinear(float[] src, int srcW, int srcH, int dstW, int dstH) {
        Intrinsics.checkNotNullParameter(src, "src");
        if (srcW == dstW && srcH == dstH) {
            return src;
        }
        float[] dst = new float[dstW * dstH];
        float sx = (float) srcW / dstW;
        float sy = (float) srcH / dstH;
        for (int y = 0; y < dstH; y++) {
            float fy = (y + 0.5f) * sy;
            float y0f = fy - 0.5f;
            // Clamping repeats edge pixels when upsampling. From 2 to 4, output 0 maps to −0.25,
            // which clamps to src[0].
            float yc = RangesKt.coerceIn(y0f, 0.0f, srcH - 1);
            float y0floor = (float) Math.floor(yc);
            int y0 = (int) y0floor;
            // On the last source row y1 equals y0, so the weight has no effect there.
            int y1 = Math.min(y0 + 1, srcH - 1);
            float wy = yc - y0;
            for (int x = 0; x < dstW; x++) {
                float fx = (x + 0.5f) * sx;
                float x0f = fx - 0.5f;
                float xc = RangesKt.coerceIn(x0f, 0.0f, srcW - 1);
                float x0floor = (float) Math.floor(xc);
                int x0 = (int) x0floor;
                int x1 = Math.min(x0 + 1, srcW - 1);
                float wx = xc - x0;
                int row0 = y0 * srcW;
                int row1 = y1 * srcW;
                float a = src[row0 + x0];
                float b = src[row0 + x1];
                float c = src[row1 + x0];
                float d = src[row1 + x1];
                float topLerp = a + ((b - a) * wx);
                float botLerp = c + ((d - c) * wx);
                dst[(y * dstW) + x] = topLerp + ((botLerp - topLerp) * wy);
            }
        }
        return dst;
    }

    public final float[] getEDGE_KERNEL() {
        return EDGE_KERNEL;
    }

    public final float[] getGAUSS() {
        return GAUSS;
    }

    // Normalized 1D Gaussian weights and the Laplacian edge kernel scaled by 1/8
    static {
        // Weights are exp(−x²/8) for x = −2 to 2, about 0.607, 0.882, 1, 0.882, 0.607, with a sum
        // of about 3.978.
        for (int i = 0; i < KERNEL; i++) {
            float x = i - 2;
            GAUSS[i] = (float) Math.exp((-(x * x)) / (2 * SIGMA_S * SIGMA_S));
        }
        float s = 0.0f;
        for (float v : GAUSS) {
            s += v;
        }
        for (int i = 0; i < KERNEL; i++) {
            // After dividing, the weights are about 0.153, 0.222, 0.251, 0.222, 0.153 and sum to
            // 1, so interior pixels of a constant image stay the same.
            GAUSS[i] = GAUSS[i] / s;
        }
        for (int i = 0; i < EDGE_KERNEL.length; i++) {
            EDGE_KERNEL[i] = EDGE_KERNEL[i] / 8.0f;
        }
    }
}
