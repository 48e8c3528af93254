/*
 * Checks the main screen's startup texts, the persisted language choice, and the glasses status
 * line. The first test also prints every visible text and renders the whole window into
 * target/main-screen.png using native graphics. The language test restarts the activity to show
 * the choice survives, and the display test adds and removes displays, idling the main looper so
 * the listener can update the status.
 */
package com.torrodor.screenmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the README's start command: prints the main screen's texts and saves target/main-screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    public void startsWithEnglishTexts() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Turn your entire phone screen into real-time 3D SBS for RayNeo AR", activity.tvSubtitle.getText().toString());
        assertEquals("GLASSES / DISPLAY STATUS", activity.tvCardConnTitle.getText().toString());
        assertEquals("3D STREAMING STATUS", activity.tvCardServiceTitle.getText().toString());
        assertEquals("⚪ Idle — Press button to start", activity.tvServiceStatus.getText().toString());
        assertTrue(activity.tvGlassesStatus.getText().toString().contains("not detected"));
        // The badge shows hours, minutes and seconds; the pattern accepts anything from 20 to 39
        // minutes left for a fresh demo.
        assertTrue(activity.tvDemoBadge.getText().toString().matches("⏱️ 30-Min Demo \\(00:[23]\\d:\\d\\d\\)"));

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; real drawing needs the native graphics
        // mode set above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk: buttons print too since they are TextViews, and groups are walked whatever
     * their own visibility.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void languageToggleIsKeptAcrossRestart() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // One click switches the screen to Spanish.
        first.get().btnLanguage.performClick();
        assertEquals("🌐 Español", first.get().btnLanguage.getText().toString());
        assertEquals("⚪ Inactivo — Pulsa el botón para comenzar", first.get().tvServiceStatus.getText().toString());
        // A full teardown, so the second activity can only learn the language from what was saved.
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(second.isEnglish);
        assertEquals("AJUSTES 3D Y ENCUADRE DE PANTALLA", second.tvSettingsTitle.getText().toString());
    }

    @Test
    public void glassesStatusFollowsDisplays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second display with a different name is not taken for the glasses.
        ShadowDisplayManager.addDisplay("w960dp-h540dp", "Virtual Mirror");
        ShadowLooper.idleMainLooper();
        assertTrue(activity.tvGlassesStatus.getText().toString().contains("not detected"));

        int glasses = ShadowDisplayManager.addDisplay("w960dp-h540dp", "RayNeo Air");
        ShadowLooper.idleMainLooper();
        assertEquals("✅ RayNeo Glasses connected (RayNeo Air)", activity.tvGlassesStatus.getText().toString());

        ShadowDisplayManager.removeDisplay(glasses);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.tvGlassesStatus.getText().toString().contains("not detected"));
    }
}
