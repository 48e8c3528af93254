/*
 * Checks the license and demo flows through MainActivity and DemoManager, editing their shared
 * preferences directly to set up each case. expireDemo backdates the first launch so the 30-minute
 * demo is already over. openLicenseDialog fills the dialog's server and key fields before a test
 * presses its buttons. Activation goes to a local server stub that refuses the key, so that test
 * polls for the toast. Other tests cover the expired-demo dialog's buttons, the three-minute demo
 * check and a clock set back.
 */
package com.torrodor.screenmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torrodor.demo.DemoManager;
import com.torrodor.security.SecurityManager;
import com.torrodor.stubs.LicenseServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * 31 minutes back places the first launch past the 30-minute demo window.
     */
    private void expireDemo() {
        context.getSharedPreferences("3d_demo_preferences", Context.MODE_PRIVATE).edit()
                .putLong("demo_first_launch_time", System.currentTimeMillis() - 31 * 60000L).commit();
    }

    /**
     * Cast so the test can reach the dialog's buttons.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private AlertDialog openLicenseDialog(MainActivity activity, String url, String key) {
        activity.btnGestionLicencia.performClick();
        AlertDialog dialog = latestDialog();
        // Children 1 and 2 of the dialog's custom view are the server field and the key field.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText(url);
        ((EditText) form.getChildAt(2)).setText(key);
        return dialog;
    }

    @Test
    public void activationIsRefusedByTheServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // try-with-resources closes the stub when the block ends, after the reply has been
        // awaited.
        try (LicenseServerStub server = LicenseServerStub.start(0)) {
            openLicenseDialog(activity, server.verifyUrl(), "3mr-test-0001").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The reply is not immediate, so this polls up to 100 times at 50 ms, about five
            // seconds, idling the main looper each round until a toast appears.
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
        }
        // The toast repeats the key in upper case: 3mr-test-0001 becomes 3MR-TEST-0001.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Licencia rechazada: la clave '3MR-TEST-0001'"));
        assertFalse(SecurityManager.INSTANCE.estaLicenciaValida(activity));
        // A refused key leaves the license button showing the demo time that is left.
        assertTrue(activity.btnGestionLicencia.getText().toString().contains("left (Buy Full)"));
        // the typed server is kept for the next time
        assertTrue(context.getSharedPreferences("3dmagic_sec_prefs", 0).getString("api_server_url", "").startsWith("http://127.0.0.1:"));
    }

    @Test
    public void emptyKeyGetsTheManagersMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A key made only of spaces gets the empty-key message.
        openLicenseDialog(activity, "http://127.0.0.1:9/verificar.php", "  ").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Introduce una clave de licencia válida.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredDemoDialogAndItsButtons() {
        expireDemo();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expiry check runs during setup, so the dialog is already showing.
        AlertDialog dialog = latestDialog();
        assertEquals("⏳ 30-Min Demo Expired", shadowOf(dialog).getTitle().toString());
        assertTrue(activity.btnGestionLicencia.getText().toString().contains("Demo Expired"));

        shadowOf(activity).clearNextStartedActivities(); // the notification permission request
        // The positive button opens the store page through a view intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://license-store.example", store.getDataString());

        // The dialog is shown again before each button because the previous press dismissed it:
        // neutral opens the license dialog and negative finishes the activity.
        activity.showDemoExpiredDialog();
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("🛡️ 3D Mirror License", shadowOf(latestDialog()).getTitle().toString());

        activity.showDemoExpiredDialog();
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void demoIsCheckedEveryThreeMinutes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At 179 seconds the periodic check has not run yet; one more second reaches the
        // three-minute mark, where it finds the expired demo.
        ShadowLooper.idleMainLooper(179, TimeUnit.SECONDS);
        assertTrue(ShadowAlertDialog.getLatestDialog() == null);
        expireDemo();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("⏳ 30-Min Demo Expired", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(activity.tvDemoBadge.getText().toString().contains("00:00:00"));
    }

    @Test
    public void clockSetBackCountsAsExpired() {
        DemoManager.getRemainingTimeMs(context);
        android.content.SharedPreferences prefs = context.getSharedPreferences("3d_demo_preferences", Context.MODE_PRIVATE);
        // A last-seen time 20 s in the future looks like a clock set back by 20 s, which the
        // tolerance allows; 60 s goes past it and expires the demo with zero time left.
        prefs.edit().putLong("demo_last_seen_time", System.currentTimeMillis() + 20000).commit();
        assertFalse("within the 30 s tolerance", DemoManager.isDemoExpired(context));
        prefs.edit().putLong("demo_last_seen_time", System.currentTimeMillis() + 60000).commit();
        assertTrue(DemoManager.isDemoExpired(context));
        assertEquals(0, DemoManager.getRemainingTimeMs(context));
    }
}
