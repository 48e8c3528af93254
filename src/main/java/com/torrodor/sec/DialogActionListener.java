/*
 * One listener class serves three dialog buttons, picked by the action given at construction
 * rather than by the which argument of the click.
 */
package com.torrodor.sec;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.torrodor.screenmirror.MainActivity;

/**
 * The demo-expired dialog's buttons. 0: opens the license store; 1: the license dialog;
 * 2: closes the app.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public DialogActionListener(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Opens the store page in whichever app handles ACTION_VIEW for that address.
        if (action == 0) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://license-store.example")));
        } else if (action == 1) {
            // Reuses MainActivityClickListener's action 4, with a null view, to open the license
            // dialog.
            new MainActivityClickListener(activity, 4).onClick(null);
        } else {
            // Any action other than 0 and 1 lands here; finishAffinity closes this activity and
            // the ones below it in the same task.
            activity.finishAffinity();
        }
    }
}
