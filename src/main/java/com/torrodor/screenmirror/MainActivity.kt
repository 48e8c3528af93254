/*
 * Runs the main control screen for mirroring the phone display as side-by-side 3D onto an external
 * display, and keeps its labels, license badge and capture state in step. onCreate binds the views
 * and gives listener and task objects a reference back to this activity, each with an integer
 * code. It also registers for display events and stores callbacks in ScreenMirrorService's static
 * fields. updateStatus rebuilds every status text from those static fields, the external display
 * it finds, and the demo and license checks. stopCapture clears the shared service state before it
 * tears down projection and renderer, and updateStatus depends on that order.
 */
package com.torrodor.screenmirror

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.suite3d.mirror.demo.R
import com.torrodor.demo.DemoManager
import com.torrodor.depth.DepthEngine
import com.torrodor.security.SecurityManager
import com.torrodor.sec.ConversionConfig
import com.torrodor.sec.ConversionType
import com.torrodor.sec.DepthMode
import com.torrodor.sec.FrameDispatchTask
import com.torrodor.sec.FrameRenderer
import com.torrodor.sec.MainActivityClickListener
import com.torrodor.sec.OverlayDialogHolder
import com.torrodor.sec.RecentFrameBuffer
import com.torrodor.sec.StatusUpdateTask
import com.torrodor.sec.StringFormatter
import com.torrodor.sec.ThreadFactoryImpl

import java.util.Locale

/**
 * The activity is its own DisplayManager.DisplayListener. onCreate registers it with a null
 * handler, so callbacks arrive on the main looper. onDestroy unregisters it.
 */
class MainActivity : AppCompatActivity(), DisplayManager.DisplayListener {

    lateinit var mediaProjectionManager: MediaProjectionManager
    lateinit var displayManager: DisplayManager

    lateinit var btnLanguage: Button
    lateinit var tvDemoBadge: TextView
    lateinit var tvSubtitle: TextView
    lateinit var btnToggleMirror: Button
    lateinit var btnGestionLicencia: Button

    lateinit var tvCardConnTitle: TextView
    lateinit var tvGlassesStatus: TextView

    lateinit var tvCardServiceTitle: TextView
    lateinit var tvServiceStatus: TextView

    lateinit var tvSettingsTitle: TextView
    lateinit var tvSwitch3dLabel: TextView
    lateinit var switchModo3D: SwitchCompat

    lateinit var tvRatioLabel: TextView
    lateinit var btnAspectRatio: Button
    lateinit var tvFlipLabel: TextView
    lateinit var btnFlipV: Button

    lateinit var tvZoomLabel: TextView
    lateinit var seekZoom: SeekBar
    lateinit var tvZoomVal: TextView

    lateinit var tvDepthLabel: TextView
    lateinit var seekDepth: SeekBar
    lateinit var tvDepthVal: TextView

    lateinit var tvConvLabelTitle: TextView
    lateinit var seekConvergence: SeekBar
    lateinit var tvConvVal: TextView

    lateinit var tvGuideTitle: TextView
    lateinit var tvGuideBody: TextView
    lateinit var tvTipBody: TextView

    @JvmField var isEnglish: Boolean = true
    var orientationListener: com.torrodor.sec.OrientationTracker? = null
    /**
     * updateStatus gives its own button label only to "16:9" and "crop". Any other value shows the
     * Auto label.
     */
    @JvmField var aspectMode: String = "16:9"
    @JvmField var fillEnabled: Boolean = true

    /**
     * These are fallback size and density values. readScreenMetrics overwrites them in onCreate
     * and whenever the default display changes.
     */
    var screenWidth: Int = 1920
    var screenHeight: Int = 1080
    var screenDpi: Int = 320

    /**
     * This is null whenever no capture is running. stopCapture releases and clears it, and
     * onDisplayChanged and dispatchLatestMatrix skip their renderer work while it is null.
     */
    @JvmField var frameRenderer: FrameRenderer? = null

    companion object {
        const val DEFAULT_FLAG = 0

        // A display counts as external glasses when it is not the built-in one
        // and its name does not hint at a virtual, mirror or overlay surface.
        @JvmStatic
        fun isExternalDisplay(display: Display): Boolean {
            // The built-in display is never counted, whatever its name. Example: a display named
            // "HDMI Screen" lowercases to "hdmi screen" and is rejected because it contains
            // "screen".
            if (display.displayId != Display.DEFAULT_DISPLAY) {
                val lowered = display.name.lowercase(Locale.ROOT)
                if (!lowered.contains("virtual") &&
                    !lowered.contains("mirror") &&
                    !lowered.contains("overlay") &&
                    !lowered.contains("screen")
                ) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * stopCapture dismisses and clears this, so a dialog does not outlive the capture it belongs
     * to.
     */
    var activeDialog: OverlayDialogHolder? = null

    /**
     * getRealMetrics reports the full physical size of the default display, including system bar
     * areas, rather than the app window size. The deprecated defaultDisplay is still used to reach
     * it.
     */
    fun readScreenMetrics() {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        wm.defaultDisplay.getRealMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        screenDpi = metrics.densityDpi
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The handler is set before the try block, so uncaught exceptions on any thread from here
        // on go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(com.torrodor.sec.CrashHandler(this))
        // Any Throwable during setup is only logged. The activity stays open even if later steps,
        // such as view binding, never ran.
        try {
            setContentView(R.layout.activity_main)

            val prefs = getSharedPreferences("3d_language_preferences", Context.MODE_PRIVATE)
            isEnglish = prefs.getBoolean("is_english_default", true)

            mediaProjectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // A null handler means callbacks use the calling thread's looper, which here is the
            // main thread.
            displayManager.registerDisplayListener(this, null)

            btnLanguage = findViewById(R.id.btnLanguage)
            tvDemoBadge = findViewById(R.id.tvDemoBadge)
            val tvAppTitle = findViewById<TextView>(R.id.tvAppTitle)
            tvSubtitle = findViewById(R.id.tvSubtitle)
            btnToggleMirror = findViewById(R.id.btnToggleMirror)
            btnAspectRatio = findViewById(R.id.btnAspectRatio)
            btnFlipV = findViewById(R.id.btnFlipV)
            btnGestionLicencia = findViewById(R.id.btnGestionLicencia)

            tvCardConnTitle = findViewById(R.id.tvCardConnTitle)
            tvGlassesStatus = findViewById(R.id.tvGlassesStatus)

            tvCardServiceTitle = findViewById(R.id.tvCardServiceTitle)
            tvServiceStatus = findViewById(R.id.tvServiceStatus)

            tvSettingsTitle = findViewById(R.id.tvSettingsTitle)
            tvSwitch3dLabel = findViewById(R.id.tvSwitch3dLabel)
            switchModo3D = findViewById(R.id.switchModo3D)

            tvRatioLabel = findViewById(R.id.tvRatioLabel)
            tvFlipLabel = findViewById(R.id.tvFlipLabel)

            tvZoomLabel = findViewById(R.id.tvZoomLabel)
            seekZoom = findViewById(R.id.seekZoom)
            tvZoomVal = findViewById(R.id.tvZoomVal)

            tvDepthLabel = findViewById(R.id.tvDepthLabel)
            seekDepth = findViewById(R.id.seekDepth)
            tvDepthVal = findViewById(R.id.tvDepthVal)

            tvConvLabelTitle = findViewById(R.id.tvConvLabelTitle)
            seekConvergence = findViewById(R.id.seekConvergence)
            tvConvVal = findViewById(R.id.tvConvVal)

            tvGuideTitle = findViewById(R.id.tvGuideTitle)
            tvGuideBody = findViewById(R.id.tvGuideBody)
            tvTipBody = findViewById(R.id.tvTipBody)

            // One listener class serves several buttons. Each instance gets this activity and a
            // different integer code.
            btnGestionLicencia.setOnClickListener(MainActivityClickListener(this, 4))

            btnLanguage.setOnClickListener(MainActivityClickListener(this, 0))

            bindListeners()

            orientationListener = com.torrodor.sec.OrientationTracker(this)
            // The tracker is created every time but enabled only when the device can report
            // orientation.
            if (orientationListener!!.canDetectOrientation()) {
                orientationListener?.enable()
            }

            // Metrics must be read and all views bound first, because applyLocalizedTexts ends in
            // updateStatus, which writes to most of these views.
            readScreenMetrics()
            applyLocalizedTexts()
            tvDemoBadge.visibility = View.VISIBLE
            mainHandler.post(updateStatusTask)

            // A valid license always wins. Expired and unlicensed shows the blocking dialog.
            // Licensed starts an online revalidation whether or not the demo expired. Unexpired
            // and unlicensed does nothing here.
            val isExpired = DemoManager.isDemoExpired(this)
            val isValid = SecurityManager.estaLicenciaValida(this)
            if (isExpired && !isValid) {
                showDemoExpiredDialog()
            } else if (isValid) {
                SecurityManager.revalidarLicenciaOnline(this, com.torrodor.sec.ByteTransform(2))
            }

            workExecutor.execute(com.torrodor.sec.UiTask(this, 0))

            // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions the
            // request is skipped, and 101 is just the request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(
                        android.Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
                }
            }

            // These static hooks give ScreenMirrorService a way back into this activity. Each new
            // onCreate replaces them.
            ScreenMirrorService.configHolder = com.torrodor.sec.ConfigHolder(this, 0)
            ScreenMirrorService.renderListener =
                com.torrodor.sec.DisplayCallback(this, DEFAULT_FLAG)

            // 180000 ms is three minutes. This is a single delayed post, and onDestroy removes it
            // if it has not run yet.
            mainHandler.postDelayed(demoCheckTask, 180000)

            updateStatus()
        } catch (e: Throwable) {
            android.util.Log.e("3D-ScreenMirrorMain", "Error en onCreate: ${e.message}", e)
        }
    }

    /**
     * Pending Handler tasks are removed first, so none of them runs while or after the rest is
     * torn down.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacks(demoCheckTask)
        mainHandler.removeCallbacks(updateStatusTask)
        orientationListener?.disable()
        displayManager.unregisterDisplayListener(this)
        // stopCapture ends by calling updateStatus, so it must run before super.onDestroy while
        // the views are still bound.
        stopCapture()
        workExecutor.shutdown()
        depthEngine?.close()
        super.onDestroy()
    }

    override fun onDisplayAdded(displayId: Int) {
        runOnUiThread(com.torrodor.sec.UiTask(this, 5))
    }

    /**
     * Only changes to the built-in display, such as a rotation, re-read metrics. The UI refresh at
     * the end runs for every display id.
     */
    override fun onDisplayChanged(displayId: Int) {
        if (displayId == Display.DEFAULT_DISPLAY) {
            readScreenMetrics()
            // Only a running capture is resized. Otherwise the new metrics just wait in the fields
            // for the next start.
            if (ScreenMirrorService.mirroring) {
                ScreenMirrorService.screenWidth = screenWidth
                ScreenMirrorService.screenHeight = screenHeight
                ScreenMirrorService.screenDensity = screenDpi
                // The service's static size fields are updated before the resize call, so both
                // agree on the new size.
                ScreenMirrorService.instance?.resizeVirtualDisplay(
                    screenWidth,
                    screenHeight,
                    screenDpi
                )

                val r = frameRenderer
                if (r != null) {
                    r.srcWidth = screenWidth
                    r.srcHeight = screenHeight
                    // The renderer's source size is set here, but the actual resize is posted to
                    // the renderer's own Handler so it runs on that handler's looper.
                    r.handler.post(
                        com.torrodor.sec.ResizeTask(
                            r,
                            screenWidth,
                            screenHeight,
                            1
                        )
                    )
                }
            }
        }
        runOnUiThread(com.torrodor.sec.UiTask(this, 4))
    }

    override fun onDisplayRemoved(displayId: Int) {
        runOnUiThread(com.torrodor.sec.UiTask(this, 3))
    }

    /**
     * The license is checked again on every return to the foreground, so a demo that expired while
     * the app was in the background stops capture at once.
     */
    override fun onResume() {
        super.onResume()
        val isExpired = DemoManager.isDemoExpired(this)
        val isValid = SecurityManager.estaLicenciaValida(this)
        if (isExpired && !isValid) {
            stopCapture()
            showDemoExpiredDialog()
        }
        updateStatus()
    }

    /**
     * All status text is rebuilt from scratch on each call. The result depends on the display
     * search, the static mirroring flag, the license and demo checks, and aspectMode.
     */
    fun updateStatus() {
        val extDisplay = findPresentationDisplay()
        if (extDisplay != null) {
            tvGlassesStatus.text = StringFormatter.concat(
                if (isEnglish) "✅ RayNeo Glasses connected (" else "✅ Gafas RayNeo conectadas (",
                extDisplay.name,
                ")"
            )
            tvGlassesStatus.setTextColor(Color.parseColor("#49D49D"))
        } else {
            tvGlassesStatus.text =
                if (isEnglish) "⚠️ RayNeo glasses not detected. Connect via USB-C (DisplayPort)." else "⚠️ Gafas RayNeo no detectadas. Conéctalas por USB-C (DisplayPort)."
            tvGlassesStatus.setTextColor(ContextCompat.getColor(this, R.color.m3d_accent_gold))
            // Losing the external display ends a running capture. No loop follows, because
            // stopCapture clears mirroring before it calls back into this method.
            if (ScreenMirrorService.mirroring) {
                stopCapture()
            }
        }

        val isValid = SecurityManager.estaLicenciaValida(this)
        // The remaining demo time is formatted even when a full license is active, because the
        // badge above the button always shows it.
        val remainingMs = DemoManager.getRemainingTimeMs(this)
        val timeStr = DemoManager.formatRemainingTime(remainingMs)
        val isExpired = DemoManager.isDemoExpired(this)

        tvDemoBadge.visibility = View.VISIBLE
        tvDemoBadge.text = StringFormatter.concat(
            if (isEnglish) "⏱️ 30-Min Demo (" else "⏱️ Demo 30 Minutos (",
            timeStr,
            ")"
        )

        // Three button states: a valid license takes priority over expiry, then expired demo, then
        // running demo with its remaining time.
        if (isValid) {
            btnGestionLicencia.text =
                if (isEnglish) "🛡️ Full License Active" else "🛡️ Licencia Completa Activa"
            btnGestionLicencia.backgroundTintList =
                android.content.res.ColorStateList.valueOf(0x3300E5FF.toInt())
        } else if (isExpired) {
            btnGestionLicencia.text =
                if (isEnglish) "⏳ Demo Expired (Tap to Upgrade)" else "⏳ Demo Expirada (Toca para Comprar)"
            btnGestionLicencia.backgroundTintList =
                android.content.res.ColorStateList.valueOf(0x44E8354A.toInt())
        } else {
            btnGestionLicencia.text =
                if (isEnglish) StringFormatter.concat(
                    "⏱️ 30-Min Demo: ",
                    timeStr,
                    " left (Buy Full)"
                ) else StringFormatter.concat(
                    "⏱️ Modo Demo: resta ",
                    timeStr,
                    " (Comprar)"
                )
            btnGestionLicencia.backgroundTintList =
                android.content.res.ColorStateList.valueOf(0x44FFB300.toInt())
        }

        // The button and service text follow ScreenMirrorService.mirroring alone, not whether a
        // renderer exists.
        if (ScreenMirrorService.mirroring) {
            tvServiceStatus.text =
                if (isEnglish) "🟢 3D Capture & Conversion Active" else "🟢 Captura y Conversión 3D Activa"
            tvServiceStatus.setTextColor(Color.parseColor("#49D49D"))
            btnToggleMirror.text =
                if (isEnglish) "⏹  STOP 3D CAPTURE" else "⏹  DETENER CAPTURA 3D"
            btnToggleMirror.backgroundTintList =
                android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.m3d_accent_red))
        } else {
            tvServiceStatus.text =
                if (isEnglish) "⚪ Idle — Press button to start" else "⚪ Inactivo — Pulsa el botón para comenzar"
            tvServiceStatus.setTextColor(ContextCompat.getColor(this, R.color.m3d_text))
            btnToggleMirror.text =
                if (isEnglish) "▶  START 3D CAPTURE" else "▶  INICIAR CAPTURA 3D"
            btnToggleMirror.backgroundTintList =
                android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.m3d_accent_cyan))
        }

        // Example: aspectMode "crop" shows the Fill (Zoom) label, and any value other than "16:9"
        // or "crop" shows Auto (Fit).
        btnAspectRatio.text = if (aspectMode == "16:9") {
            if (isEnglish) "📺 16:9 (Fill)" else "📺 16:9 (Llenar)"
        } else if (aspectMode == "crop") {
            if (isEnglish) "🔍 Fill (Zoom)" else "🔍 Rellenar (Zoom)"
        } else {
            if (isEnglish) "📐 Auto (Fit)" else "📐 Auto (Fiel)"
        }
    }

    fun bindListeners() {
        btnToggleMirror.setOnClickListener(MainActivityClickListener(this, 1))
        switchModo3D.setOnCheckedChangeListener(
            com.torrodor.sec.StereoToggleListener(
                this,
                1
            )
        )
        btnAspectRatio.setOnClickListener(MainActivityClickListener(this, 2))
        btnFlipV.setOnClickListener(MainActivityClickListener(this, 3))

        seekZoom.setOnSeekBarChangeListener(com.torrodor.sec.SeekBarListener(this, 0))
        seekDepth.setOnSeekBarChangeListener(
            com.torrodor.sec.SeekBarListener(
                this,
                1
            )
        )
        seekConvergence.setOnSeekBarChangeListener(
            com.torrodor.sec.SeekBarListener(
                this,
                2
            )
        )
    }

    fun stopCapture() {
        // Shared service state is cleared first, so any code that reads these static fields during
        // teardown already sees capture as stopped.
        ScreenMirrorService.streamSender = null
        ScreenMirrorService.mirroring = false
        ScreenMirrorService.captureSurface = null

        val intent = Intent(this, ScreenMirrorService::class.java)
        intent.action = "com.torrodor.screenmirror.ACTION_STOP"
        // The stop request goes to the service through an intent. The projection is also stopped
        // directly when an instance exists, so both routes are covered.
        startService(intent)

        ScreenMirrorService.instance?.stopProjection()

        // Dialog and renderer are released here on the calling thread. frameRenderer is then
        // nulled, so later display changes and matrix dispatches skip the renderer.
        activeDialog?.dismiss()
        activeDialog = null
        frameRenderer?.release()
        frameRenderer = null

        updateStatus()
    }

    /**
     * The result is truncated toward zero. Example: 5 dp at density 2.5 gives 12.5, which becomes
     * 12 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    fun showDemoExpiredDialog() {
        // This avoids showing a dialog on a window that is closing, which can happen when onCreate
        // or onResume reaches here late.
        if (isFinishing || isDestroyed) return
        val title = if (isEnglish) "⏳ 30-Min Demo Expired" else "⏳ Demo de 30 Minutos Expirada"
        val msg = if (isEnglish) {
            "Your 30-minute free trial for 3D Screen Mirror has ended.\n\nTo continue enjoying real-time 3D screen mirroring and PC gaming in 3D on your RayNeo glasses, please purchase a license key at:\nhttps://license-store.example"
        } else {
            "Tu prueba de 30 minutos de 3D Screen Mirror ha finalizado.\n\nPara seguir disfrutando de la captura y conversión 3D en tiempo real en tus gafas RayNeo, adquiere tu clave de licencia en:\nhttps://license-store.example"
        }

        // The dialog cannot be cancelled, so back presses and outside taps do nothing. The user
        // must pick one of the three buttons, and each passes its own code to
        // DialogActionListener.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(
                if (isEnglish) "🛒 Buy License" else "🛒 Comprar Licencia",
                com.torrodor.sec.DialogActionListener(this, 0)
            )
            .setNeutralButton(
                if (isEnglish) "🔑 Activate Key" else "🔑 Activar Clave",
                com.torrodor.sec.DialogActionListener(this, 1)
            )
            .setNegativeButton(
                if (isEnglish) "Close App" else "Cerrar",
                com.torrodor.sec.DialogActionListener(this, 2)
            )
            .show()
    }

    fun applyLocalizedTexts() {
        btnLanguage.text = if (isEnglish) "🌐 English" else "🌐 Español"
        tvSubtitle.text = if (isEnglish) {
            "Turn your entire phone screen into real-time 3D SBS for RayNeo AR"
        } else {
            "Toda la pantalla de tu teléfono en 3D SBS para RayNeo AR"
        }

        tvCardConnTitle.text = if (isEnglish) "GLASSES / DISPLAY STATUS" else "ESTADO DE GAFAS / MONITOR"

        tvCardServiceTitle.text = if (isEnglish) "3D STREAMING STATUS" else "ESTADO DE TRANSMISIÓN 3D"

        tvSettingsTitle.text = if (isEnglish) {
            "3D SETTINGS & SCREEN FRAMING"
        } else {
            "AJUSTES 3D Y ENCUADRE DE PANTALLA"
        }

        tvSwitch3dLabel.text = if (isEnglish) "Stereoscopic 3D Mode (SBS)" else "Modo 3D Estereoscópico (SBS)"

        tvRatioLabel.text = if (isEnglish) "Framing / Aspect Ratio" else "Encuadre / Proporción"
        tvFlipLabel.text = if (isEnglish) "Vertical Orientation" else "Orientación Vertical"

        tvZoomLabel.text = if (isEnglish) "Screen Zoom / Fill (FOV)" else "Zoom Pantalla / Relleno (FOV)"
        tvDepthLabel.text = if (isEnglish) "AI 3D Depth / Relief" else "Profundidad / Relieve IA"
        tvConvLabelTitle.text = if (isEnglish) "Convergence (Pop-Out)" else "Convergencia (Pop-Out)"

        tvGuideTitle.text = if (isEnglish) "🕶️ HOW TO ACTIVATE 3D ON RAYNEO GLASSES" else "🕶️ CÓMO ACTIVAR EL 3D EN LAS GAFAS RAYNEO"
        tvGuideBody.text = if (isEnglish) {
            "1. Connect glasses via USB-C to your phone.\n2. Hold down the 3D button on the temple for 2-3 seconds until you hear a switch beep.\n3. The glasses will merge the two sides into a true 3D spatial field of view.\n4. When playing or watching videos in landscape, the screen automatically fills your entire vision without black bars."
        } else {
            "1. Conecta las gafas por USB-C al teléfono.\n2. Mantén pulsado durante 2 segundos el botón de brillo/modo en la patilla derecha hasta escuchar el pitido de conmutación 3D SBS.\n3. Las gafas fusionarán los dos lados en un único campo de visión estereoscópico 3D real.\n4. Si juegas o ves vídeos en horizontal (Landscape), la pantalla llenará todo el campo visual automáticamente sin barras negras."
        }
        tvTipBody.text = if (isEnglish) {
            "💡 Once 3D capture starts, you can minimize the app and launch Moonlight PC gaming, YouTube, emulators, or movies. Everything renders in 3D in real time."
        } else {
            "💡 Una vez iniciada la captura, puedes minimizar la app y abrir cualquier juego, YouTube, emuladores o películas. Todo se procesará en 3D DIBR en tiempo real."
        }

        // updateStatus runs at the end so the status strings switch language along with the fixed
        // labels.
        updateStatus()
    }

    /**
     * Presentation-category displays are searched first and the first external match is returned.
     * If none matches, every display is scanned. The result is null when nothing qualifies.
     */
    fun findPresentationDisplay(): Display? {
        val categories = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        for (d in categories) {
            if (isExternalDisplay(d)) return d
        }

        val allDisplays = displayManager.displays
        for (d in allDisplays) {
            if (isExternalDisplay(d)) return d
        }

        return null
    }


    /**
     * The default conversion settings use the same zoom 0.35 and depth 7.0 as the zoomFactor and
     * depthStrength fields below.
     */
    var conversionConfig: ConversionConfig = ConversionConfig(
        conversionType = ConversionType.LOBO3D,
        zoomFactor = 0.35f,
        depthStrength = 7.0f,
        depthMode = DepthMode.DEFAULT
    )

    var depthEngine: DepthEngine? = null

    var sbsEnabled: Boolean = true

    var zoomScale: Float = 1.0f
    var depthStrength: Float = 7.0f
    var zoomFactor: Float = 0.35f

    val recentFrames = RecentFrameBuffer(10)
    /**
     * A single worker thread runs submitted tasks one at a time in submission order. onDestroy
     * shuts it down.
     */
    val workExecutor = java.util.concurrent.Executors.newSingleThreadExecutor(ThreadFactoryImpl())

    var timestampMs: Long = 0L
    val started = java.util.concurrent.atomic.AtomicBoolean(false)

    val pendingResult =
        java.util.concurrent.atomic.AtomicReference<Any?>()
    val latestMatrix =
        java.util.concurrent.atomic.AtomicReference<FloatArray?>()

    /**
     * This returns silently when there is no matrix yet or no renderer. The source size is read
     * now, so the task uses the size that was current at dispatch time.
     */
    fun dispatchLatestMatrix() {
        val matrix = latestMatrix.get() ?: return
        val r = frameRenderer ?: return
        val w = r.srcWidth
        val h = r.srcHeight
        // The task is handed the renderer reference directly, so it keeps working on that renderer
        // even if frameRenderer is replaced or nulled afterwards.
        workExecutor.execute(FrameDispatchTask(this, matrix, w, h, r))
    }

    /**
     * Tasks posted here run on the main thread. onDestroy removes both StatusUpdateTask objects
     * from it.
     */
    val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    val demoCheckTask = StatusUpdateTask(this, 1)
    val updateStatusTask = StatusUpdateTask(this, 0)

    /**
     * registerForActivityResult must be called before the activity reaches STARTED. A property
     * initializer runs during construction and meets that rule.
     */
    @JvmField val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        com.torrodor.sec.DisplayCallback(this, 4)
    )

    /**
     * The corner radius is 8 dp converted to pixels. A color of 0 produces a filled rectangle with
     * no border, and any other value adds a 1 dp stroke in that color.
     */
    fun createBorderDrawable(color: Int): android.graphics.drawable.GradientDrawable {
        return android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius = 8 * resources.displayMetrics.density
            // A hex literal starting with 0xFF is larger than Int.MAX_VALUE, so Kotlin types it as
            // Long. toInt() keeps its low 32 bits as the signed int that setColor expects.
            setColor(0xFF161B33.toInt())
            if (color != 0) {
                setStroke((1 * resources.displayMetrics.density).toInt(), color)
            }
        }
    }
}
