/*
 * Runs screen mirroring as a started service. An ACTION_START intent carries a projection result
 * code and data, and a valid Surface must already be in the companion's captureSurface. Together
 * these lead to a foreground notification, a MediaProjection, and a VirtualDisplay that mirrors
 * the screen into that Surface. The companion holds process-wide state that other classes read and
 * write: the mirroring flag, the frame sender, and the last known size and density.
 * checkOrientation compares the real display metrics against that state and resizes both the
 * sender and the virtual display. ACTION_STOP, any failed start and onDestroy all go through
 * stopProjection, which tears down listeners, display and projection and leaves the foreground
 * state.
 */
package com.torrodor.screenmirror

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Surface

import androidx.collection.ArraySet

import com.torrodor.demo.DemoManager
import com.torrodor.security.SecurityManager
import com.torrodor.sec.ProjectionCallback
import com.torrodor.sec.VirtualDisplayCallback
import com.torrodor.sec.FrameRenderer
import com.torrodor.sec.ConfigHolder
import com.torrodor.sec.DisplayCallback
import com.torrodor.sec.ResizeTask
import com.torrodor.sec.ForegroundServiceHelper
import com.torrodor.sec.ResultIntentHelper
import com.torrodor.sec.NotificationCompatGroup
import com.torrodor.sec.NotificationExtrasStyle
import com.torrodor.sec.NotificationBuilderHelper
import com.torrodor.sec.ResolutionChangeTask
import com.torrodor.sec.NotificationExtrasInput
import com.torrodor.sec.DisplayChangeListener
import com.torrodor.sec.NotificationBuilderFactory
import com.torrodor.sec.OrientationListener
import com.torrodor.sec.NotificationBuilderApi29

/**
 * Per-instance projection objects live on the service, while state shared with other classes lives
 * in the companion so it can be reached without a bound reference.
 */
class ScreenMirrorService : Service() {

    /**
     * Replaced on each successful start after the previous one is stopped, and set to null by
     * stopProjection.
     */
    var mediaProjection: MediaProjection? = null
    /**
     * Released before a new one is created, and resized in place by resizeVirtualDisplay. It is
     * null whenever no projection runs, which makes checkOrientation return early.
     */
    var virtualDisplay: VirtualDisplay? = null
    /**
     * Main-thread handler passed to the projection callback, the virtual display callback and the
     * display listener, and used to post ResolutionChangeTask.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by registerListeners, so checkOrientation returns early until a start has
     * registered listeners.
     */
    var displayManager: DisplayManager? = null
    /**
     * Kept so stopProjection and a repeated registerListeners can unregister this exact instance.
     */
    var displayListener: DisplayChangeListener? = null
    /**
     * Kept so it can be disabled on stop or before a replacement is created.
     */
    var orientationListener: OrientationListener? = null

    companion object {
        @JvmField
        @Volatile
        var mirroring: Boolean = false

        /**
         * When present, checkOrientation writes its source size and posts a resize task onto its
         * own handler.
         */
        @JvmField
        @Volatile
        var streamSender: FrameRenderer? = null

        @JvmField
        var renderListener: DisplayCallback? = null

        /**
         * Must be set and valid before ACTION_START arrives. stopProjection clears it to null, so
         * every new start needs a fresh surface to be supplied.
         */
        @JvmField
        @Volatile
        var captureSurface: Surface? = null

        /**
         * The starting values 1920x1080 at 320 dpi size the first virtual display until
         * checkOrientation reads real metrics. These three fields are the baseline that each check
         * compares against.
         */
        @JvmField
        @Volatile
        var screenWidth: Int = 1920

        @JvmField
        @Volatile
        var screenHeight: Int = 1080

        @JvmField
        @Volatile
        var screenDensity: Int = 320

        @JvmField
        var configHolder: ConfigHolder? = null

        /**
         * Set in onCreate and cleared in onDestroy only if it still points at the dying service,
         * so an older instance's teardown cannot wipe a newer one.
         */
        @JvmField
        var instance: ScreenMirrorService? = null

        /**
         * Only a change in width or height triggers an update; a density change alone is ignored.
         * Example: with stored 1920x1080 and real metrics of 1080x1920 after a rotation, the
         * stored size becomes 1080x1920. The sender then gets the new source size and a ResizeTask
         * with 1, the virtual display is resized, and a ResolutionChangeTask is posted to the main
         * thread.
         */
        @JvmStatic
        fun checkOrientation(service: ScreenMirrorService) {
            // There is nothing to resize unless mirroring is on and a virtual display exists.
            if (!mirroring || service.virtualDisplay == null) return
            val dm = service.displayManager ?: return
            val display = dm.getDisplay(Display.DEFAULT_DISPLAY) ?: return
            val metrics = DisplayMetrics()
            // getRealMetrics reports the full display size, including system bars, rather than
            // only the area left for apps.
            display.getRealMetrics(metrics)
            val width = metrics.widthPixels
            val height = metrics.heightPixels
            val density = metrics.densityDpi

            if (width != screenWidth || height != screenHeight) {
                Log.i("ScreenMirror-Service", "🔄 Orientación de pantalla cambiada: ${screenWidth}x${screenHeight} -> ${width}x${height} (rotación=${display.rotation})")
                screenWidth = width
                screenHeight = height
                screenDensity = density

                // Both source-size fields are written before the ResizeTask is posted, so the task
                // runs on the sender's handler with both already holding the new size.
                streamSender?.let { sender ->
                    sender.srcWidth = width
                    sender.srcHeight = height
                    sender.handler.post(ResizeTask(sender, width, height, 1))
                }

                service.resizeVirtualDisplay(width, height, density)
                service.handler.post(ResolutionChangeTask(width, height))
            }
        }
    }

    /**
     * Started-only service: binding is not offered.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this

        // Creating the channel in onCreate guarantees it exists before any start command builds a
        // notification on it. Creating it again on a later onCreate only updates its name and
        // description.
        val channel = NotificationChannel(
            "3D_SCREEN_MIRROR_CHANNEL",
            "3D Screen Mirror Streaming",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Captura de pantalla activa en 3D para gafas RayNeo"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // stopProjection runs on every destroy, even when no projection was started, because each
        // of its steps checks for null first.
        if (instance === this) instance = null
        stopProjection()
        super.onDestroy()
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service without a
     * fresh intent carrying new projection data. A null intent or an unknown action does nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            val action = intent.action
            if (action == "com.torrodor.screenmirror.ACTION_STOP") {
                stopProjection()
                stopSelf()
                return START_NOT_STICKY
            }

            if (action == "com.torrodor.screenmirror.ACTION_START") {
                val demoExpired = DemoManager.isDemoExpired(this)
                val licenciaValida = SecurityManager.estaLicenciaValida(this)

                // A start is refused only when the demo has expired and there is also no valid
                // license. Either an unexpired demo or a valid license is enough to continue.
                if (demoExpired && !licenciaValida) {
                    Log.w("ScreenMirror-Service", "ACTION_START rechazado: Licencia inválida o demo expirada.")
                    stopProjection()
                    stopSelf()
                    return START_NOT_STICKY
                }

                // Defaults to RESULT_CANCELED, so a missing extra fails the check below and stops
                // the service.
                val resultCode = intent.getIntExtra("extra_result_code", android.app.Activity.RESULT_CANCELED)
                // On Android 13 and later the result data is read through ResultIntentHelper.
                // Earlier versions read extra_result_data through the deprecated single-argument
                // getParcelableExtra.
                val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ResultIntentHelper.getResultData(intent) as Intent?
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>("extra_result_data")
                }

                // Both an OK result and non-null data are needed; otherwise the service logs the
                // values and stops.
                if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                    val surface = captureSurface
                    // The surface is checked before going foreground, so an unusable surface stops
                    // the service without a notification ever being shown.
                    if (surface != null && surface.isValid) {
                        // Construir notificación de foreground primero
                        val launchIntent = Intent(this, MainActivity::class.java).apply {
                            this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }

                        // Android 12 and later require a mutability flag on every PendingIntent.
                        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent
                        // with request code 0.
                        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        val pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, pendingFlags)

                        // This bare Notification only supplies starting values. Apart from the
                        // time, icon and ongoing flag, its fields keep their defaults, and those
                        // values are copied into the builder below.
                        val notification = Notification().apply {
                            `when` = System.currentTimeMillis()
                            audioStreamType = -1
                        }

                        val ticker = "🥽 3D Screen Mirror Activo"
                        val text = "Emitiendo la pantalla en 3D SBS a tus gafas RayNeo"
                        notification.icon = android.R.drawable.ic_media_play
                        // The ongoing flag set here becomes setOngoing(true) on the builder, so
                        // the user cannot swipe the notification away while mirroring.
                        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT

                        val actionList = ArrayList<Any>()
                        val personList = ArrayList<String>()
                        val remoteInputList = ArrayList<Any>()
                        val extras = Bundle()
                        val invisibleActions = ArrayList<Any>()

                        // Every call below configures one notification on the channel created in
                        // onCreate.
                        val builder = NotificationBuilderFactory.createBuilder(this, "3D_SCREEN_MIRROR_CHANNEL")
                        builder.setWhen(notification.`when`)
                            .setSmallIcon(notification.icon, notification.iconLevel)
                            .setContent(notification.contentView)
                            .setTicker(notification.tickerText, null)
                            .setVibrate(notification.vibrate)
                            .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                            .setOngoing((notification.flags and Notification.FLAG_ONGOING_EVENT) != 0)
                            .setOnlyAlertOnce((notification.flags and Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                            .setAutoCancel((notification.flags and Notification.FLAG_AUTO_CANCEL) != 0)
                            .setDefaults(notification.defaults)
                            .setContentTitle(ticker)
                            .setContentText(text)
                            .setContentInfo(null)
                            .setContentIntent(pendingIntent)
                            .setDeleteIntent(notification.deleteIntent)
                            .setFullScreenIntent(null, (notification.flags and Notification.FLAG_HIGH_PRIORITY) != 0)
                            .setNumber(0)
                            .setProgress(0, 0, false)

                        NotificationBuilderHelper.setLargeIcon(builder, null)
                        builder.setSubText(null)
                            .setUsesChronometer(false)
                            .setPriority(0)

                        val actionIterator = actionList.iterator()
                        if (actionIterator.hasNext()) {
                            actionIterator.next()
                            throw ClassCastException()
                        }

                        builder.setShowWhen(true)
                        NotificationCompatGroup.setLocalOnly(builder, false)
                        NotificationCompatGroup.setGroup(builder, null)
                        NotificationCompatGroup.setSortKey(builder, null)
                        NotificationCompatGroup.setGroupSummary(builder, false)
                        NotificationExtrasStyle.setCategory(builder, null)
                        NotificationExtrasStyle.setColor(builder, 0)
                        NotificationExtrasStyle.setVisibility(builder, 0)
                        NotificationExtrasStyle.setPublicVersion(builder, null)
                        NotificationExtrasStyle.setSound(builder, notification.sound, notification.audioAttributes)

                        val finalPersonList: List<String> = if (Build.VERSION.SDK_INT >= 28) {
                            personList
                        } else {
                            val convertedList = ArrayList<String>(remoteInputList.size)
                            val remoteInputIterator = remoteInputList.iterator()
                            if (remoteInputIterator.hasNext()) {
                                remoteInputIterator.next()
                                throw ClassCastException()
                            }
                            val mergedSet = ArraySet<String>(personList.size + convertedList.size)
                            mergedSet.addAll(convertedList)
                            mergedSet.addAll(personList)
                            ArrayList(mergedSet)
                        }

                        for (person in finalPersonList) {
                            NotificationExtrasStyle.addPerson(builder, person)
                        }

                        var extrasBundle: Bundle? = null
                        if (invisibleActions.size > 0) {
                            extrasBundle = Bundle()
                            var carBundle = extrasBundle.getBundle("android.car.EXTENSIONS")
                            if (carBundle == null) carBundle = Bundle()
                            val carBundleCopy = Bundle(carBundle)
                            val invisibleActionsBundle = Bundle()
                            if (invisibleActions.size > 0) {
                                Integer.toString(0)
                                if (invisibleActions[0] == null) {
                                    Bundle()
                                    throw NullPointerException()
                                }
                                throw ClassCastException()
                            }
                            carBundle.putBundle("invisible_actions", invisibleActionsBundle)
                            carBundleCopy.putBundle("invisible_actions", invisibleActionsBundle)
                            extrasBundle.putBundle("android.car.EXTENSIONS", carBundle)
                            extras.putBundle("android.car.EXTENSIONS", carBundleCopy)
                        }

                        val sdkInt = Build.VERSION.SDK_INT
                        builder.setExtras(extrasBundle)

                        NotificationExtrasInput.setRemoteInputHistory(builder, null)
                        val channelId = "3D_SCREEN_MIRROR_CHANNEL"
                        NotificationBuilderFactory.setBadgeIconType(builder, 0)
                        NotificationBuilderFactory.setSettingsText(builder, null)
                        NotificationBuilderFactory.setShortcutId(builder, null)
                        NotificationBuilderFactory.setTimeoutAfter(builder, 0L)
                        NotificationBuilderFactory.setGroupAlertBehavior(builder, 0)

                        // The channel id is a non-empty constant, so sound, defaults, lights and
                        // vibration are always cleared here, and alerting follows the
                        // low-importance channel.
                        if (!TextUtils.isEmpty(channelId)) {
                            builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null)
                        }

                        if (sdkInt >= 28) {
                            val personIterator = remoteInputList.iterator()
                            if (personIterator.hasNext()) {
                                personIterator.next()
                                throw ClassCastException()
                            }
                        }

                        // Only on Android 10 and later: system-generated contextual actions are
                        // allowed and no bubble is attached.
                        if (sdkInt >= 29) {
                            NotificationBuilderApi29.setAllowSystemGeneratedContextualActions(builder, true)
                            NotificationBuilderApi29.setBubbleMetadata(builder, null)
                        }

                        val finalNotification = builder.build()

                        // From Android 10 the foreground start goes through
                        // ForegroundServiceHelper; earlier versions call startForeground directly
                        // with id 3001. The service must be in the foreground before
                        // getMediaProjection below, which is why this step comes first.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ForegroundServiceHelper.startProjectionForeground(this, finalNotification)
                        } else {
                            startForeground(3001, finalNotification)
                        }

                        // Obtener MediaProjection
                        try {
                            val manager = getSystemService(MediaProjectionManager::class.java)
                            // Any earlier projection is stopped before the new one is obtained, so
                            // a repeated ACTION_START replaces the running projection instead of
                            // adding a second one.
                            mediaProjection?.stop()
                            val projection = manager.getMediaProjection(resultCode, data)
                            mediaProjection = projection
                            // ProjectionCallback receives this service, and its callbacks run on
                            // the main-thread handler.
                            projection.registerCallback(ProjectionCallback(this), handler)

                            // Crear VirtualDisplay vinculado al Surface de captura
                            virtualDisplay?.release()
                            // AUTO_MIRROR lets the display mirror the default display's content.
                            // Frames go straight into the capture surface at the last stored
                            // width, height and density.
                            virtualDisplay = projection.createVirtualDisplay(
                                "RayNeo-Virtual-Screen",
                                screenWidth,
                                screenHeight,
                                screenDensity,
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                surface,
                                VirtualDisplayCallback(),
                                handler
                            )

                            // mirroring is set after the display exists and before listeners are
                            // registered, so the first listener callback already sees it as true.
                            mirroring = true
                            registerListeners()
                            Log.i("ScreenMirror-Service", "Proyección 3D VirtualDisplay conectada exitosamente a ${screenWidth}x${screenHeight}@${screenDensity}dpi")
                        } catch (e: Exception) {
                            // Any failure in obtaining the projection or creating the display
                            // undoes the partial setup, including the foreground state, through
                            // stopProjection.
                            Log.e("ScreenMirror-Service", "Error iniciando MediaProjection o VirtualDisplay: ${e.message}", e)
                            stopProjection()
                            stopSelf()
                            return START_NOT_STICKY
                        }

                    } else {
                        // No usable surface was found, so the service stops before becoming
                        // foreground.
                        Log.e("ScreenMirror-Service", "ACTION_START recibido pero la superficie de captura no está disponible o no es válida")
                        stopProjection()
                        stopSelf()
                    }
                } else {
                    Log.w("ScreenMirror-Service", "ACTION_START recibido sin datos válidos (code=$resultCode, data=$data)")
                    stopProjection()
                    stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Runs from ACTION_STOP, every failed start and onDestroy. Each step checks for null, so
     * calling it twice or before any start does nothing harmful. mirroring goes false first, so
     * checkOrientation stops acting before the objects it uses are released.
     */
    fun stopProjection() {
        mirroring = false
        captureSurface = null
        // One try covers every release, so an exception in one step skips the later releases in
        // this call. The foreground removal after the try still runs.
        try {
            orientationListener?.disable()
            orientationListener = null

            displayListener?.let { listener ->
                displayManager?.unregisterDisplayListener(listener)
            }
            displayListener = null

            virtualDisplay?.release()
            virtualDisplay = null

            mediaProjection?.stop()
            mediaProjection = null
        } catch (e: Exception) {
            Log.w("ScreenMirror-Service", "Error limpiando proyección: ${e.message}")
        }
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification, not just the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * Called after each successful start. It also caches the DisplayManager that checkOrientation
     * and stopProjection rely on.
     */
    fun registerListeners() {
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        displayManager = dm
        // A start while already mirroring replaces the earlier listeners, so they stop first.
        displayListener?.let { dm.unregisterDisplayListener(it) }
        orientationListener?.disable()
        val listener = DisplayChangeListener(this)
        displayListener = listener
        // Display events are delivered on the main-thread handler, the same thread that posts
        // ResolutionChangeTask.
        dm.registerDisplayListener(listener, handler)

        orientationListener = OrientationListener(this)
        // The orientation listener is kept even when orientation cannot be detected; it is only
        // left disabled, and stopProjection still finds it and disables it.
        if (orientationListener?.canDetectOrientation() == true) {
            orientationListener?.enable()
        }
    }

    /**
     * Resizes the existing display in place, without recreating it or changing its surface. A
     * failure is logged and otherwise ignored, so callers such as checkOrientation carry on.
     */
    fun resizeVirtualDisplay(width: Int, height: Int, density: Int) {
        try {
            virtualDisplay?.resize(width, height, density)
            Log.i("ScreenMirror-Service", "VirtualDisplay redimensionado a ${width}x${height}@${density}dpi")
        } catch (e: Exception) {
            Log.w("ScreenMirror-Service", "Error al redimensionar VirtualDisplay: ${e.message}")
        }
    }
}
