/*
 * Enforces a 30-minute trial window that starts the first time the remaining time is asked for,
 * and keeps its state in a private SharedPreferences file. getRemainingTimeMs saves the
 * first-launch time on its first call, then moves a last-seen time forward on each call that
 * passes the clock check. It returns 0 once the window has run out, or when the wall clock is
 * behind either stored time beyond the tolerance. isDemoExpired wraps that call, and
 * formatRemainingTime turns the result into HH:MM:SS text.
 */
package com.torrodor.demo;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class DemoManager {
    /**
     * 1,800,000 ms is 30 minutes.
     */
    public static final long DEMO_DURATION_MS = 1800000L;

    public static final DemoManager INSTANCE = new DemoManager();

    private DemoManager() {
    }

    private static SharedPreferences getPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = context.getSharedPreferences("3d_demo_preferences", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }

    public static String formatRemainingTime(final long timeMs) {
        long totalSeconds = timeMs / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        // Example: 1,799,999 ms truncates to 1799 s, which gives "00:29:59". Hours do not wrap at
        // 24.
        String formatted = String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)}, 3));
        return formatted;
    }

    public static long getRemainingTimeMs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = getPrefs(context);
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong("demo_first_launch_time", 0L);
        // A stored 0 means the trial never started, so both timestamps are set to now and counting
        // begins here.
        if (firstLaunch == 0) {
            prefs.edit().putLong("demo_first_launch_time", now).putLong("demo_last_seen_time", now).apply();
            firstLaunch = now;
        }
        long lastSeen = prefs.getLong("demo_last_seen_time", firstLaunch);
        // A clock set back beyond the tolerance counts as expired
        if (now < lastSeen - 30000 || now < firstLaunch) {
            return 0;
        }
        // Last-seen only advances after the rollback check passes, so a clock moved back keeps
        // giving 0 until it reaches lastSeen minus 30 s again.
        prefs.edit().putLong("demo_last_seen_time", now).apply();
        long elapsed = now - firstLaunch;
        // Example: 600,000 ms elapsed leaves 1,200,000 ms, shown as "00:20:00".
        long remaining = 1800000L - elapsed;
        if (remaining < 0) {
            return 0;
        }
        return remaining;
    }

    public static boolean isDemoExpired(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // This also refreshes the last-seen timestamp as a side effect.
        return getRemainingTimeMs(context) <= 0;
    }
}
