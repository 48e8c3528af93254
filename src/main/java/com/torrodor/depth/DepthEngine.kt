/*
 * Runs a single-input ONNX depth model on Android bitmaps and returns depth maps as float arrays.
 * The constructor requires a valid license or an unexpired demo, loads the model asset, builds the
 * session and decides whether input and output use FP16. Each infer392 call runs preprocess, which
 * fills the reusable input buffers and rgbBuf; then runModel, which wraps those buffers in a
 * tensor; then DepthPost.postProcess. Because the buffers are instance fields reused on every
 * call, calls on one engine must not overlap. Timing and precision flags live in the companion
 * object and are shared by all instances.
 */
package com.torrodor.depth

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import ai.onnxruntime.platform.Fp16Conversions
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.torrodor.demo.DemoManager
import com.torrodor.sec.SecUtils
import com.torrodor.security.SecurityManager
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.Collections

/**
 * ONNX Runtime depth estimation engine for Android.
 */
class DepthEngine(
    context: Context,
    modelAsset: String = MODEL_FP32,
    val isDemo: Boolean = context.packageName.contains("demo")
) : AutoCloseable {

    private val env: OrtEnvironment
    private val session: OrtSession
    private val inputName: String
    /**
     * True when the session reports a FLOAT16 input or the chosen asset name contains "fp16". It
     * selects the buffer, tensor type and conversions used in both preprocess and runModel.
     */
    val isFp16: Boolean

    companion object {
        private const val TAG = "M3D-Depth"
        /**
         * Side of the square model grid, so each planar buffer holds 3 * 392 * 392 = 460,992
         * values.
         */
        const val RES = 392
        const val INPUT_NAME = "pixel_values"

        const val MODEL_FP32 = "models/model_fp32_392.onnx"
        const val MODEL_FP16 = "models/model_fp16_392.onnx"

        /**
         * These are applied per channel in R, G, B order after scaling to 0..1. For example, red
         * 255 gives (1 - 0.485) / 0.229 ≈ 2.249.
         */
        private val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
        private val STD = floatArrayOf(0.229f, 0.224f, 0.225f)

        /**
         * These are companion fields, so the most recent call or construction on any instance
         * overwrites them.
         */
        @Volatile var lastInferMs: Long = 0
        @Volatile var lastPostMs:  Long = 0
        @Volatile var isNpuAccelerated: Boolean = false
        @Volatile var isHalfPrecision: Boolean = false
    }

    /**
     * These are allocated once per engine and refilled on every call; only the buffer matching
     * isFp16 is ever written.
     */
    private val inputFloatBuf = FloatBuffer.allocate(3 * RES * RES)
    private val inputShortBuf = ShortBuffer.allocate(3 * RES * RES)
    /**
     * Holds unnormalized 0..255 planar RGB and outlives preprocess, because infer392 passes it to
     * postProcess.
     */
    private val rgbBuf = FloatArray(3 * RES * RES)

    init {
        env = OrtEnvironment.getEnvironment()

        // Sin licencia válida solo se permite una demo no expirada.
        val demoActivo = (isDemo || context.packageName.contains("demo") ||
            runCatching { SecUtils::class.java.getField("IS_DEMO").getBoolean(null) }.getOrDefault(false) ||
            runCatching { Class.forName("com.torrodor.rayneo.BuildConfig").getField("IS_DEMO").getBoolean(null) }.getOrDefault(false)) &&
            !DemoManager.isDemoExpired(context)
        // The constructor throws, leaving no usable engine, unless there is a license or the demo
        // flag is set and the demo has not expired.
        if (!SecurityManager.estaLicenciaValida(context) && !demoActivo) {
            Log.e(TAG, "Bloqueo de seguridad: Licencia requerida para usar la IA 3D.")
            throw SecurityException("Licencia requerida para inicializar el motor de profundidad 3D.")
        }

        // Fall back to the FP32 model if the requested asset is missing.
        val chosen = try {
            // Opening and immediately closing the asset probes whether it exists. Any failure
            // selects MODEL_FP32, and if that asset is also missing, the read below throws.
            context.assets.open(modelAsset).use { }
            modelAsset
        } catch (_: Exception) {
            MODEL_FP32
        }
        val modelBytes = context.assets.open(chosen).use { it.readBytes() }
        val opts = OrtSession.SessionOptions().apply {
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            val cores = Runtime.getRuntime().availableProcessors()
            // The thread count is capped at four: 8 cores gives 4 and 2 cores gives 2.
            setIntraOpNumThreads(if (cores > 4) 4 else cores)
        }
        // The session keeps its own copy of the options, so they are closed once it exists.
        session = opts.use { env.createSession(modelBytes, it) }

        inputName = session.inputNames.firstOrNull() ?: INPUT_NAME
        // Failures here yield null, so FP16 detection then depends only on the asset name.
        val inputType = try { (session.inputInfo[inputName]?.info as? TensorInfo)?.type } catch (t: Throwable) { null }
        isFp16 = inputType == OnnxJavaType.FLOAT16 || chosen.contains("fp16")
        isHalfPrecision = isFp16
        Log.i(TAG, "sesión lista: inputs=${session.inputNames} outputs=${session.outputNames} " +
                "modelo=$chosen (${modelBytes.size / (1024 * 1024)} MB) [FP16=$isFp16]")
    }

    /**
     * Copies [old] into a new array of length [n], truncating or zero-padding as needed.
     */

    private fun growTo(old: FloatArray, n: Int): FloatArray =
        FloatArray(n).also { java.lang.System.arraycopy(old, 0, it, 0, minOf(old.size, n)) }

    /** Write the preprocessed NCHW planes for [bitmap] into the input buffer. */
    private fun preprocess(bitmap: Bitmap) {
        // The scaled copy is recycled once its pixels are read, but the caller's bitmap is never
        // recycled.
        val scaled = if (bitmap.width == RES && bitmap.height == RES) bitmap
        else Bitmap.createScaledBitmap(bitmap, RES, RES, true)
        val pixels = IntArray(RES * RES)
        scaled.getPixels(pixels, 0, RES, 0, 0, RES, RES)
        if (scaled !== bitmap) scaled.recycle()

        // Split pixels into R, G, B planes, then rescale and mean/std normalize each plane.
        val rb = rgbBuf
        // Each pixel is an ARGB int and alpha is dropped. For example, 0xFF102030 gives R 16, G 32
        // and B 48.
        for (i in pixels.indices) { 
            val px = pixels[i]
            rb[i] = ((px shr 16) and 0xFF).toFloat()
            rb[pixels.size + i] = ((px shr 8) and 0xFF).toFloat()
            rb[pixels.size * 2 + i] = (px and 0xFF).toFloat()
        }
        val plane = pixels.size
        if (isFp16) {
            // clear makes put start at index 0, and rewind lets tensor creation read from the
            // start.
            inputShortBuf.clear()
            for (i in 0 until plane) { inputShortBuf.put(Fp16Conversions.floatToFp16(((rb[i] / 255f) - MEAN[0]) / STD[0])) }
            for (i in 0 until plane) { inputShortBuf.put(Fp16Conversions.floatToFp16(((rb[plane + i] / 255f) - MEAN[1]) / STD[1])) }
            for (i in 0 until plane) { inputShortBuf.put(Fp16Conversions.floatToFp16(((rb[(plane * 2) + i] / 255f) - MEAN[2]) / STD[2])) }
            inputShortBuf.rewind()
        } else {
            inputFloatBuf.clear()
            for (i in 0 until plane) { inputFloatBuf.put(((rb[i] / 255f) - MEAN[0]) / STD[0]) }
            for (i in 0 until plane) { inputFloatBuf.put(((rb[plane + i] / 255f) - MEAN[1]) / STD[1]) }
            for (i in 0 until plane) { inputFloatBuf.put(((rb[(plane * 2) + i] / 255f) - MEAN[2]) / STD[2]) }
            inputFloatBuf.rewind()
        }
    }

    /**
     * Wrap the input buffer in an OnnxTensor, run the session and decode the
     * first output into a RES×RES float array.
     */
    private fun runModel(): FloatArray {
        // The shape is NCHW with a batch of one, matching the planar layout written by preprocess.
        val tx = if (isFp16) {
            OnnxTensor.createTensor(env, inputShortBuf, longArrayOf(1L, 3L, RES.toLong(), RES.toLong()), OnnxJavaType.FLOAT16)
        } else {
            OnnxTensor.createTensor(env, inputFloatBuf, longArrayOf(1L, 3L, RES.toLong(), RES.toLong()))
        }
        return tx.use {
            // Only the first output is read, and both the input tensor and the results are closed
            // once the copy is done.
            session.run(Collections.singletonMap(inputName, tx)).use { results ->
                val output = results[0] as OnnxTensor
                // Copy at most RES×RES values from the output.
                val raw = FloatArray(RES * RES)
                if (isFp16) {
                    val shortBuf = output.shortBuffer
                    // If the output has fewer than RES×RES values, the tail of raw stays zero; any
                    // extra values are ignored.
                    val n = minOf(shortBuf.remaining(), raw.size)
                    for (i in 0 until n) { raw[i] = Fp16Conversions.fp16ToFloat(shortBuf.get()) }
                } else {
                    val buf = output.floatBuffer
                    val n = minOf(buf.remaining(), raw.size)
                    buf.get(raw, 0, n)
                }
                raw
            }
        }
    }

    /**
     * Errors while closing the session are swallowed.
     */
    override fun close() { try { session.close() } catch (_: Throwable) {} }

    /** Depth map resized from the model grid to [dstW]×[dstH]. */
    fun depth(frame: Bitmap, dstW: Int, dstH: Int): FloatArray {
        val d = infer392(frame)
        // A 392×392 request returns the model grid as is; any other size is bilinearly resized.
        return if (dstW == RES && dstH == RES) d else DepthPost.INSTANCE.resizeBilinear(d, RES, RES, dstW, dstH)
    }

    /** Inference at the model's native grid (RES×RES). */
    fun infer392(frame: Bitmap): FloatArray {
        val t0 = System.nanoTime()
        preprocess(frame)
        val raw = runModel()
        val t1 = System.nanoTime()
        val d = DepthPost.INSTANCE.postProcess(raw, rgbBuf, RES, RES)
        val t2 = System.nanoTime()
        // lastInferMs covers preprocessing plus the model run, and lastPostMs covers postProcess.
        // Integer division truncates, so 15.9 ms is stored as 15.
        lastInferMs = (t1 - t0) / 1_000_000
        lastPostMs  = (t2 - t1) / 1_000_000
        return d
    }
}
