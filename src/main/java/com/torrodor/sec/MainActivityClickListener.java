/*
 * Handles clicks for several MainActivity buttons, with the branch chosen by the action code fixed
 * at construction. The branches toggle and persist the interface language, start or stop screen
 * capture, cycle the framing mode, toggle vertical flipping, or show a license dialog. isEnglish
 * selects the text of every message. Each branch changes activity fields and, where one exists,
 * the activity's FrameRenderer directly.
 */
package com.torrodor.sec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrodor.demo.DemoManager;
import com.torrodor.screenmirror.MainActivity;
import com.torrodor.screenmirror.ScreenMirrorService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainActivityClickListener implements View.OnClickListener {

    /**
     * 0 toggles language, 1 starts or stops capture, 2 cycles framing, 3 toggles vertical flip,
     * and any other value opens the license dialog.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity activity = this.activity;
                // The new language is saved with apply, which writes asynchronously, before the
                // visible texts are refreshed.
                activity.isEnglish = !activity.isEnglish;
                SharedPreferences prefs = activity.getSharedPreferences("3d_language_preferences", Context.MODE_PRIVATE);
                Intrinsics.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                prefs.edit().putBoolean("is_english_default", activity.isEnglish).apply();
                activity.applyLocalizedTexts();
                return;
            case 1:
                MainActivity activity2 = this.activity;
                // While mirroring is active, the same button stops capture instead of starting it.
                if (ScreenMirrorService.mirroring) {
                    activity2.stopCapture();
                    return;
                }
                // An expired demo blocks capture only when the license check also fails.
                if (DemoManager.INSTANCE.isDemoExpired(activity2)) {
                    if (!com.torrodor.security.SecurityManager.INSTANCE.estaLicenciaValida(activity2)) {
                        activity2.showDemoExpiredDialog();
                        return;
                    }
                }
                // Capture starts only when a presentation display is found; otherwise a toast asks
                // the user to connect the glasses and the click ends.
                if (activity2.findPresentationDisplay() == null) {
                    Toast.makeText(activity2, activity2.isEnglish ? "⚠️ Connect your RayNeo glasses via USB-C before starting" : "⚠️ Conecta tus gafas RayNeo por USB-C antes de iniciar", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    MediaProjectionManager mgr = activity2.mediaProjectionManager;
                    if (mgr == null) {
                        // Raises Kotlin's uninitialized-property error; the throw null after it is
                        // never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("mediaProjectionManager");
                        throw null;
                    }
                    Intent intent = mgr.createScreenCaptureIntent();
                    Intrinsics.checkNotNullExpressionValue(intent, "createScreenCaptureIntent(...)");
                    // The user's answer to the capture permission request goes to the callback
                    // registered with activityResultLauncher.
                    activity2.activityResultLauncher.launch(intent);
                    return;
                } catch (Exception exception) {
                    // A launch failure is logged and shown as a short toast, and the click ends
                    // with no retry.
                    Log.e("3D-ScreenMirrorMain", "Error lanzando solicitud de captura: " + exception.getMessage(), exception);
                    Toast.makeText(activity2, "Error: " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                MainActivity activity3 = this.activity;
                // Cycles 16:9, then crop, then auto, then back to 16:9. Any value other than 16:9
                // or crop, auto included, becomes 16:9.
                if (Intrinsics.areEqual(activity3.aspectMode, "16:9")) {
                    activity3.aspectMode = "crop";
                } else if (Intrinsics.areEqual(activity3.aspectMode, "crop")) {
                    activity3.aspectMode = "auto";
                } else {
                    activity3.aspectMode = "16:9";
                }
                activity3.updateStatus();
                String string = Intrinsics.areEqual(activity3.aspectMode, "16:9") ? activity3.isEnglish ? "16:9 Fullscreen (Fill)" : "16:9 Pantalla Completa" : Intrinsics.areEqual(activity3.aspectMode, "crop") ? activity3.isEnglish ? "Smart Crop (No borders)" : "Rellenar inteligente (Sin bandas negras)" : activity3.isEnglish ? "Native Proportional Fit" : "Proporción fiel original";
                Toast.makeText(activity3, (activity3.isEnglish ? "Framing:" : "Encuadre:") + " " + string, Toast.LENGTH_SHORT).show();
                FrameRenderer frameRenderer = activity3.frameRenderer;
                // With no renderer yet, only the activity's aspectMode field changes.
                if (frameRenderer != null) {
                    frameRenderer.scaleMode = activity3.aspectMode;
                    return;
                }
                return;
            case 3:
                MainActivity activity4 = this.activity;
                // fillEnabled drives mirrorY: true gives -1 to flip vertically and false gives 1,
                // and the button label shows the same state.
                activity4.fillEnabled = !activity4.fillEnabled;
                FrameRenderer frameRenderer2 = activity4.frameRenderer;
                if (frameRenderer2 != null) {
                    frameRenderer2.mirrorY = activity4.fillEnabled ? -1.0f : 1.0f;
                }
                TextView textView = activity4.btnFlipV;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnFlipV");
                    throw null;
                }
                textView.setText(activity4.fillEnabled ? "↕  V: OK" : "↕  V");
                Toast.makeText(activity4, activity4.isEnglish ? "Vertical orientation: " + (activity4.fillEnabled ? "Corrected (OK)" : "Normal") : "Orientación vertical: " + (activity4.fillEnabled ? "Corregido (OK)" : "Normal"), Toast.LENGTH_SHORT).show();
                return;
            default:
                MainActivity activity5 = this.activity;
                com.torrodor.security.SecurityManager manager = com.torrodor.security.SecurityManager.INSTANCE;
                // Collects the device HWID, the license validity, the stored key and expiry date,
                // and the server URL, using empty strings when the preferences return null.
                String hwid = manager.obtenerHwid(activity5);
                boolean valid = manager.estaLicenciaValida(activity5);
                SharedPreferences p = activity5.getSharedPreferences("3dmagic_sec_prefs", Context.MODE_PRIVATE);
                String string3 = p.getString("installed_license_key", "");
                if (string3 == null) {
                    string3 = "";
                }
                String string4 = p.getString("license_expires_date", "");
                if (string4 == null) {
                    string4 = "";
                }
                String serverUrl = p.getString("api_server_url", "https://www.license-server.example/panel_licencias/verificar.php");
                if (serverUrl == null) {
                    serverUrl = "https://www.license-server.example/panel_licencias/verificar.php";
                }
                // Builds the dialog content in code: a status text, an editable server URL field
                // and an empty key field, stacked vertically.
                LinearLayout layout = new LinearLayout(activity5);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity5.dpToPx(20), activity5.dpToPx(10), activity5.dpToPx(20), activity5.dpToPx(10));
                TextView statusText = new TextView(activity5);
                // The expiry date is shown only when the license is valid.
                String statusDetail = valid ? StringFormatter.concat(activity5.isEnglish ? "🟢 ACTIVATED (" : "🟢 ACTIVADA (", string4, ")") : activity5.isEnglish ? "🔴 NOT ACTIVATED / EXPIRED" : "🔴 SIN ACTIVAR / EXPIRADA";
                // A blank stored key is shown as "(None)".
                statusText.setText((activity5.isEnglish ? "Status:" : "Estado:") + " " + statusDetail + "\n" + (activity5.isEnglish ? "Device HWID:" : "HWID Dispositivo:") + " " + hwid + "\n" + (activity5.isEnglish ? "Current Key:" : "Clave actual:") + " " + (StringsKt.isBlank(string3) ? "(None)" : string3));
                statusText.setTextSize(12.0f);
                statusText.setTextColor(Color.WHITE);
                statusText.setPadding(0, 0, 0, activity5.dpToPx(10));
                layout.addView(statusText);
                EditText urlInput = new EditText(activity5);
                urlInput.setHint(activity5.isEnglish ? "API Server URL" : "URL de tu API PHP");
                urlInput.setText(serverUrl);
                urlInput.setSingleLine(true);
                urlInput.setTextSize(12.0f);
                urlInput.setPadding(activity5.dpToPx(12), activity5.dpToPx(8), activity5.dpToPx(12), activity5.dpToPx(8));
                urlInput.setTextColor(Color.WHITE);
                urlInput.setHintTextColor(-7429936);
                urlInput.setBackground(activity5.createBorderDrawable(1143125992));
                layout.addView(urlInput);
                EditText keyInput = new EditText(activity5);
                keyInput.setHint(activity5.isEnglish ? "Enter License Key (e.g. 3MR-XXXX-XXXX)" : "Introduce tu clave (ej: 3MR-XXXX-XXXX-XXXX)");
                keyInput.setSingleLine(true);
                keyInput.setTextSize(13.0f);
                keyInput.setPadding(activity5.dpToPx(12), activity5.dpToPx(8), activity5.dpToPx(12), activity5.dpToPx(8));
                keyInput.setTextColor(Color.WHITE);
                keyInput.setHintTextColor(-7429936);
                keyInput.setBackground(activity5.createBorderDrawable(-14501912));
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                keyParams.setMargins(0, activity5.dpToPx(8), 0, 0);
                keyInput.setLayoutParams(keyParams);
                layout.addView(keyInput);
                // The activate button passes both fields, the preferences and the activity to
                // ActivateLicenseListener. The neutral button copies the HWID. The close button
                // has no listener, so it only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity5).setTitle(activity5.isEnglish ? "🛡️ 3D Mirror License" : "🛡️ Licencia 3D Mirror").setView(layout).setPositiveButton(activity5.isEnglish ? "Activate License" : "Activar Licencia", new ActivateLicenseListener(urlInput, keyInput, p, activity5)).setNeutralButton(activity5.isEnglish ? "📋 Copy HWID" : "📋 Copiar HWID", new CopyHwidListener(activity5, hwid)).setNegativeButton(activity5.isEnglish ? "Close" : "Cerrar", null);
                builder.show();
                return;
        }
    }
}
