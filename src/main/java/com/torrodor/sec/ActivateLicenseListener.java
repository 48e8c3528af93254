/*
 * When Activate is tapped, the trimmed URL is saved under api_server_url before the check starts,
 * so it is kept even when validation fails. The key then goes to
 * SecurityManager.validarClaveRemota, and its result callback shows the returned message and
 * refreshes the activity's status.
 */
package com.torrodor.sec;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.torrodor.screenmirror.MainActivity;
import com.torrodor.security.SecurityManager;

import kotlin.Unit;

/**
 * The license dialog's Activate button: keeps the typed server URL, checks the typed key there
 * and shows the answer.
 */
public final class ActivateLicenseListener implements DialogInterface.OnClickListener {
    public final EditText urlField;
    public final EditText keyField;
    public final SharedPreferences prefs;
    public final MainActivity activity;

    public ActivateLicenseListener(EditText urlField, EditText keyField, SharedPreferences prefs, MainActivity activity) {
        this.urlField = urlField;
        this.keyField = keyField;
        this.prefs = prefs;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the URL is trimmed; the key is sent exactly as typed, surrounding spaces included.
        String url = urlField.getText().toString().trim();
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background, so the click does not wait on storage.
        prefs.edit().putString("api_server_url", url).apply();
        // The valid flag is never read here: success and failure both toast the message and call
        // updateStatus.
        SecurityManager.INSTANCE.validarClaveRemota(activity, url, keyField.getText().toString(), (valid, message) -> {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            activity.updateStatus();
            return Unit.INSTANCE;
        });
    }
}
