package com.torrodor.sec;

import com.torrodor.demo.DemoManager;
import com.torrodor.screenmirror.MainActivity;
import com.torrodor.security.SecurityManager;

/**
 * 0: refreshes the main screen (the demo countdown) every second. 1: the demo check, every 3
 * minutes: an expired demo without a valid license stops capture and shows the expired dialog.
 */
public final class StatusUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int action;

    public StatusUpdateTask(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 0) {
            activity.updateStatus();
            activity.getMainHandler().postDelayed(this, 1000);
            return;
        }
        if (DemoManager.isDemoExpired(activity) && !SecurityManager.INSTANCE.estaLicenciaValida(activity)) {
            activity.stopCapture();
            activity.showDemoExpiredDialog();
        } else {
            activity.getMainHandler().postDelayed(this, 180000);
        }
    }
}
