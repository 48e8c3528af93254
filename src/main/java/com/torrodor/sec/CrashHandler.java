/*
 * Once installed as an uncaught exception handler, it logs the thread name, the error message and
 * the stack trace under the main log tag, then kills its own process.
 */
package com.torrodor.sec;

import android.util.Log;

import com.torrodor.screenmirror.MainActivity;

/**
 * Process-wide handler for uncaught exceptions: logs the crash, then ends the process.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final MainActivity activity;

    public CrashHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("3D-ScreenMirrorMain", "Error no controlado en " + thread.getName() + ": " + error.getMessage(), error);
        // Nothing runs after the kill, so this handler never passes the error on to any other
        // handler.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
