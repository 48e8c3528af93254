/*
 * Dialog button that copies the hwid string given at construction to the clipboard as plain text
 * labelled HWID, then confirms with a short toast in English or Spanish, chosen by
 * activity.isEnglish.
 */
package com.torrodor.sec;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import com.torrodor.screenmirror.MainActivity;

public final class CopyHwidListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String hwid;

    public CopyHwidListener(MainActivity activity, String hwid) {
        this.activity = activity;
        this.hwid = hwid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // setPrimaryClip replaces whatever the clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("HWID", hwid));
        Toast.makeText(activity, activity.isEnglish ? "HWID copied" : "HWID copiado", Toast.LENGTH_SHORT).show();
    }
}
