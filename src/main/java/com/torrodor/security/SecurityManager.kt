/*
 * Binds a license key to a device fingerprint, stores it with an expiry date and a signed token in
 * private shared preferences, and checks it either offline or against a remote HTTP endpoint.
 * Activation and revalidation each start a new background thread, send the key and fingerprint as
 * GET parameters, parse a JSON reply, save the result through guardarLicencia and post the outcome
 * to the main looper. estaLicenciaValida recomputes the HMAC token from the stored key and the
 * current fingerprint, and the update lookup runs only after that local check passes. Two further
 * checks report an attached debugger or signs of a rooted or test-keys build.
 */
package com.torrodor.security

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// 🛡️ GESTOR DE SEGURIDAD Y LICENCIAS (3D Magic)
object SecurityManager {

    // URLs de la API de licencias y de actualizaciones
    var apiUrl = "https://www.panel-licencias.example/panel_licencias/verificar.php"
    /**
     * Both URLs are mutable at runtime. Revalidation prefers a stored "api_server_url" preference
     * and uses apiUrl only as the fallback. updateUrl is used exactly as given, with query
     * parameters appended and no "/verificar.php" suffix added.
     */
    var updateUrl = "https://www.panel-licencias.example/panel_licencias/check_update.php"

    // Sal del HMAC-SHA256 (marcador de posición)
    private val secretSalt: ByteArray
        get() = byteArrayOf() +
                byteArrayOf() +
                byteArrayOf() +
                byteArrayOf()

    /**
     * Result of an update lookup. Its fields map to the JSON keys hay_update, version_code,
     * version_name, titulo, novedades, download_url, elegible_updates and mensaje. The "requires
     * license" path fills every field positionally, with only the message set.
     */
    data class UpdateInfo(
        val hayUpdate: Boolean,
        val versionCode: Int = 0,
        val versionName: String = "",
        val titulo: String = "",
        val novedades: String = "",
        val downloadUrl: String = "",
        val elegible: Boolean = false,
        val mensaje: String = ""
    )

    private const val TAG = "3DMagic-Security"
    private const val PREFS_SECURITY = ""
    
    // CLAVES DE PREFERENCIAS
    private const val KEY_LICENSE = "installed_license_key"
    /**
     * All keys live in the same preferences file. borrarLicencia clears the whole file, so any
     * other entry there, including api_server_url, is erased with them.
     */
    private const val KEY_EXPIRES = "license_expires_date"
    private const val KEY_HWID_BIND = "license_hwid_bound"
    private const val KEY_TOKEN = "license_security_token"
    private const val KEY_PRODUCT = "license_product_name"
    private const val KEY_CLIENT = "license_client_name"

    // 1. CREAR HUELLA DIGITAL ÚNICA DEL HARDWARE DEL ANDROID (HWID)
    @SuppressLint("HardwareIds")
    fun obtenerHwid(context: Context): String {
        // The fingerprint joins board, brand, model, build fingerprint and ANDROID_ID before
        // hashing. It therefore changes when any of these changes, for example after a system
        // update alters Build.FINGERPRINT. A null ANDROID_ID is replaced by "UNKNOWN" rather than
        // failing.
        return try {
            val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: "UNKNOWN"
            val macFake = Build.BOARD + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|" + androidId
            // Resumen SHA-256 de la huella física
            val outputHash = java.security.MessageDigest.getInstance("SHA-256")
            val hashBytes = outputHash.digest(macFake.toByteArray())
            val fullHash = hashBytes.joinToString("") { "".format(it) }
            fullHash
        } catch (e: Exception) {
            // This fallback runs only if the digest or settings lookup throws. The model's 32-bit
            // hashCode is masked to an unsigned value before hex conversion, so a hashCode of -1
            // becomes ffffffff and then "3DM-DEV-FFFFFFFF".
            val alternateHwid = Build.MODEL.hashCode().toLong().and(0xFFFFFFFFL).toString(16).uppercase()
            "3DM-DEV-$alternateHwid"
        }
    }

    // 2. VALIDAR PERMISOS LOCALES (¿Tiene ya una firma resguardada?)
    fun estaLicenciaValida(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
        val key = prefs.getString(KEY_LICENSE, "") ?: ""
        val token = prefs.getString(KEY_TOKEN, "") ?: ""
        val expires = prefs.getString(KEY_EXPIRES, "") ?: ""
        val hwidBound = prefs.getString(KEY_HWID_BIND, "") ?: ""
        val currentHwid = obtenerHwid(context)

        // Validación local de clave, token y HWID vinculado
        if (key.isBlank() || token.isBlank()) return false
        // A stored bound fingerprint must match the current one. If it is blank, this check is
        // skipped, but the token check below still ties the key to the current fingerprint.
        if (hwidBound.isNotBlank() && hwidBound != currentHwid) return false

        // Validar el token localmente con la sal
        val calculatedToken = generarTokenHmac(key, currentHwid)
        // The stored token passes only if it equals the HMAC computed now from key and
        // fingerprint. A token saved from the server passes offline only when it matches this
        // local formula.
        if (token != calculatedToken) return false

        // Validar fecha de expiración si no es perpetua
        if (expires.isNotBlank() && expires != "lifetime") {
            try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val expiryDate = sdf.parse(expires)
                if (expiryDate != null && expiryDate.before(java.util.Date())) {
                    return false // Membresía vencida offline
                }
            } catch (e: Exception) {
                // Error leyendo fecha, pero si el token es correcto permitimos uso de contingencia offline
            }
        }

        return true
    }

    // 3. CALCULAR TOKEN HMAC-SHA256
    fun generarTokenHmac(key: String, hwid: String): String {
        // The payload is key, fingerprint and the literal VALID joined by "|". Any exception
        // yields "", and a blank token is always rejected by estaLicenciaValida.
        return try {
            val sha256_HMAC = javax.crypto.Mac.getInstance("HmacSHA256")
            val secret_key = javax.crypto.spec.SecretKeySpec(secretSalt, "HmacSHA256")
            sha256_HMAC.init(secret_key)
            val payload = "$key|$hwid|VALID"
            val bytes = sha256_HMAC.doFinal(payload.toByteArray())
            bytes.joinToString("") { "".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    // 4. BORRAR LICENCIA
    fun borrarLicencia(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
        // clear() removes every entry in the preferences file, not only the license keys.
        prefs.edit().clear().apply()
    }

    // 5. OBTENER LA LICENCIA GUARDADA
    fun obtenerClaveInstalada(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LICENSE, "") ?: ""
    }

    // 6. VALIDACIÓN REMOTA CONTRA LA API PHP
    fun validarClaveRemota(
        context: Context,
        serverUrl: String,
        claveIngresada: String,
        onResultado: (Boolean, String) -> Unit
    ) {
        val hwid = obtenerHwid(context)
        // The key is trimmed and uppercased before both the blank check and the request, so "  abc
        // " is sent as "ABC". Blank input calls back synchronously on the caller's thread, and no
        // network call is made.
        val cleanKey = claveIngresada.trim().uppercase()
        
        if (cleanKey.isBlank()) {
            onResultado(false, "Introduce una clave de licencia válida.")
            return
        }

        // Each call starts a new unmanaged thread with no cancellation. The result always arrives
        // later, on the main looper.
        Thread { performRemoteValidation(serverUrl, cleanKey, hwid, context, onResultado) }.start()
    }

    // 7. RE-VALIDACIÓN EN SEGUNDO PLANO DE LA LICENCIA INSTALADA
    fun revalidarLicenciaOnline(
        context: Context,
        onResultado: (Boolean, String) -> Unit
    ) {
        val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
        val savedKey = prefs.getString(KEY_LICENSE, "") ?: ""
        // A previously stored server URL overrides apiUrl for revalidation.
        val serverUrl = prefs.getString("api_server_url", apiUrl) ?: apiUrl
        val hwid = obtenerHwid(context)

        // With no saved key, stored data is wiped and the failure is still posted to the main
        // thread, matching the asynchronous paths.
        if (savedKey.isBlank()) {
            borrarLicencia(context)
            Handler(Looper.getMainLooper()).post {
                onResultado(false, "No hay clave instalada.")
            }
            return
        }

        // Hilo secundario para validación Online
        Thread { performOnlineRevalidation(serverUrl, savedKey, hwid, context, onResultado) }.start()
    }

    // 8. CONSULTAR ACTUALIZACIONES EN SEGUNDO PLANO
    fun comprobarActualizacionRemota(
        context: Context,
        currentVersionCode: Int,
        productoId: String = "",
        onResultado: (UpdateInfo) -> Unit
    ) {
        val savedKey = obtenerClaveInstalada(context)
        // Both a saved key and full local validity are required. This rejection calls onResultado
        // directly on the caller's thread, while a successful lookup posts to the main thread.
        if (savedKey.isBlank() || !estaLicenciaValida(context)) {
            onResultado(UpdateInfo(false, 0, "", "", "", "", false, "Requiere licencia activa"))
            return
        }
        val hwid = obtenerHwid(context)
        Thread {
            try {
                // The string parameters are URL-encoded. The integer version code is appended as
                // is.
                val urlConsulta = "$updateUrl?key=${URLEncoder.encode(savedKey, "UTF-8")}&hwid=${URLEncoder.encode(hwid, "UTF-8")}&version_code=$currentVersionCode&producto=${URLEncoder.encode(productoId, "UTF-8")}"
                val url = URL(urlConsulta)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 7000
                connection.readTimeout = 7000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "")

                val responseCode = connection.responseCode
                // Only HTTP 200 produces a callback. Any other status, or any exception including
                // malformed JSON, ends the thread without calling onResultado.
                if (responseCode == 200) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val respuestaRaw = reader.readText()
                    reader.close()

                    val jsonResponse = JSONObject(respuestaRaw)
                    val hay = jsonResponse.optBoolean("hay_update", false)
                    val elegible = jsonResponse.optBoolean("elegible_updates", false)
                    val vCode = jsonResponse.optInt("version_code", 0)
                    val vName = jsonResponse.optString("version_name", "")
                    // The default title applies only when the "titulo" key is absent from the
                    // reply.
                    val t = jsonResponse.optString("titulo", "¡Nueva actualización disponible!")
                    val n = jsonResponse.optString("novedades", "")
                    val dlUrl = jsonResponse.optString("download_url", "")
                    val m = jsonResponse.optString("mensaje", "")

                    val resInfo = UpdateInfo(hay, vCode, vName, t, n, dlUrl, elegible, m)
                    Handler(Looper.getMainLooper()).post {
                        onResultado(resInfo)
                    }
                }
            } catch (e: Exception) {
                // Sin resultado: los errores de la consulta se ignoran
            }
        }.start()
    }

    // --- CUERPOS DE LOS HILOS DE VALIDACIÓN ---
    private fun performRemoteValidation(serverUrl: String, claveIngresada: String, hwid: String, context: Context, onResultado: (Boolean, String) -> Unit) {
        try {
            // "/verificar.php" is appended unless the URL already ends in ".php". For example,
            // "base/panel" becomes "base/panel/verificar.php", while "base/x.php" is kept
            // unchanged.
            val fullUrl = if (!serverUrl.endsWith(".php")) serverUrl + "/verificar.php" else serverUrl
            val httpUrl = "${fullUrl}?key=${URLEncoder.encode(claveIngresada, "UTF-8")}&hwid=${URLEncoder.encode(hwid, "UTF-8")}"
            val url = URL(httpUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "")

            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val respuestaRaw = reader.readText()
                reader.close()

                val jsonResponse = JSONObject(respuestaRaw)
                val valida = jsonResponse.optBoolean("valida", false)
                val mensaje = jsonResponse.optString("mensaje", "Respuesta desconocida")
                // A missing "expira" is stored as "lifetime", which later disables the offline
                // expiry check.
                val expires = jsonResponse.optString("expira", "lifetime")
                val producto = jsonResponse.optString("producto", "3D Magic")
                val cliente = jsonResponse.optString("cliente", "Usuario")
                val tokenFirmado = jsonResponse.optString("token", "")

                if (valida) {
                    // When the server sends no token, the local HMAC is stored so that
                    // estaLicenciaValida can pass. A non-blank server token is stored unchanged.
                    val fnalToken = if (tokenFirmado.isBlank()) generarTokenHmac(claveIngresada, hwid) else tokenFirmado
                    guardarLicencia(context, claveIngresada, expires, fnalToken, producto, cliente)
                    Handler(Looper.getMainLooper()).post { onResultado(true, "✅ Activada correctamente: $mensaje") }
                } else {
                    // A rejection keeps the stored license untouched; only revalidation wipes data
                    // on rejection.
                    Handler(Looper.getMainLooper()).post { onResultado(false, "" + mensaje) }
                }
            } else {
                // Non-200 replies fail activation outright, with no local fallback.
                Handler(Looper.getMainLooper()).post { onResultado(false, "Error al conectar con el servidor de licencias (HTTP $responseCode)") }
            }
        } catch (e: Exception) {
            // Only the exception message is logged. The user receives a generic network error.
            Log.e(TAG, "Error validando licencia: ${e.message}")
            Handler(Looper.getMainLooper()).post { onResultado(false, "Error de red: comprueba la conexión a Internet o el dominio panel-licencias.example.") }
        }
    }

    private fun performOnlineRevalidation(serverUrl: String, savedKey: String, hwid: String, context: Context, onResultado: (Boolean, String) -> Unit) {
        try {
            // This is the same suffix rule as activation, written with the condition inverted.
            val fullUrl = if (serverUrl.endsWith(".php")) serverUrl else serverUrl + "/verificar.php"
            val httpUrl = "${fullUrl}?key=${URLEncoder.encode(savedKey, "UTF-8")}&hwid=${URLEncoder.encode(hwid, "UTF-8")}"
            val url = URL(httpUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "")

            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val respuestaRaw = reader.readText()
                reader.close()

                val jsonResponse = JSONObject(respuestaRaw)
                val valida = jsonResponse.optBoolean("valida", false)
                val mensaje = jsonResponse.optString("mensaje", "")
                val expires = jsonResponse.optString("expira", "lifetime")
                // The default product name here differs from the one used during activation, so a
                // reply without "producto" overwrites the stored value with this default.
                val producto = jsonResponse.optString("producto", "3D Mirror")
                val cliente = jsonResponse.optString("cliente", "Usuario")
                val tokenFirmado = jsonResponse.optString("token", "")

                if (valida) {
                    val fnalToken = if (tokenFirmado.isBlank()) generarTokenHmac(savedKey, hwid) else tokenFirmado
                    guardarLicencia(context, savedKey, expires, fnalToken, producto, cliente)
                    Handler(Looper.getMainLooper()).post { onResultado(true, "Licencia activa") }
                } else {
                    // A server answer of "not valid" wipes all stored preferences before reporting
                    // failure.
                    Log.w(TAG, "Licencia revocada/eliminada en servidor: $mensaje")
                    borrarLicencia(context)
                    Handler(Looper.getMainLooper()).post {
                        onResultado(false, if (mensaje.isBlank()) "Licencia revocada o eliminada en el panel de control." else mensaje)
                    }
                }
            } else {
                // A server error falls back to the offline check without deleting anything. The
                // result can be true, reported as a provisional mode.
                val permitidaLocal = estaLicenciaValida(context)
                Handler(Looper.getMainLooper()).post { onResultado(permitidaLocal, if (permitidaLocal) "Modo provisional (Servidor HTTP $responseCode)" else "Licencia inválida") }
            }
        } catch (e: Exception) {
            // Network or parsing failures use the same offline fallback, so a locally valid
            // license keeps working without connectivity.
            val permitidaLocal = estaLicenciaValida(context)
            Handler(Looper.getMainLooper()).post { onResultado(permitidaLocal, if (permitidaLocal) "Modo provisional sin conexión" else "Licencia requerida") }
        }
    }

    // 9. GUARDAR LICENCIA LOCAL AL INSTALAR CLAVE RECIBIDA
    fun guardarLicencia(
        context: Context,
        key: String,
        expira: String,
        token: String,
        producto: String = "",
        cliente: String = ""
    ) {
        val prefs = context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
        // The key is normalized again here. The bound fingerprint is read at save time. apply()
        // updates the in-memory values at once and writes to disk asynchronously, so a check right
        // after saving already sees the new license.
        prefs.edit()
            .putString(KEY_LICENSE, key.trim().uppercase())
            .putString(KEY_EXPIRES, expira)
            .putString(KEY_HWID_BIND, obtenerHwid(context))
            .putString(KEY_TOKEN, token)
            .putString(KEY_PRODUCT, producto)
            .putString(KEY_CLIENT, cliente)
            .apply()
    }

    // COMPROBACIONES ANTI-ANÁLISIS
    fun esDepuradorActivo(): Boolean {
        // This reports only whether a debugger is attached at the moment of the call, so it must
        // be called again to notice a later attach.
        return Debug.isDebuggerConnected()
    }

    fun esDispositivoRoot(): Boolean {
        // Finding any one of these su or Superuser paths is enough to return true.
        val paths = arrayOf(
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su"
        )
        for (path in paths) {
            if (java.io.File(path).exists()) return true
        }
        // Failing the path checks, a build signed with test-keys is also treated as rooted. Null
        // TAGS counts as not rooted.
        return Build.TAGS != null && Build.TAGS.contains("test-keys")
    }
}
