// Stand-in for the device's screen capture (MediaProjectionManager), which Robolectric lacks.
// A permission result of RESULT_OK with data gives a projection; anything else gives none.
package com.torrodor.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent().setClassName("com.android.systemui", "com.android.systemui.mediaprojection.MediaProjectionPermissionActivity");
    }

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        // Nothing inside data is read here; Android takes the projection binder from data's extras
        // and returns null when it is absent.
        Context context = RuntimeEnvironment.getApplication();
        return Shadow.newInstance(MediaProjection.class,
                new Class<?>[]{Context.class, IMediaProjection.class, DisplayManager.class},
                new Object[]{context, null, context.getSystemService(DisplayManager.class)});
    }
}
