package com.torrodor.sec;

import android.os.AsyncTask;

/**
 * Runs the service's work in the background; once done or cancelled, the service may start another.
 */
public final class JobWorkTask extends AsyncTask<Void, Void, Void> {
    private final JobIntentService service;

    public JobWorkTask(JobIntentService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {
        service.onHandleWork();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        service.mCurProcessor = null;
    }

    @Override
    protected void onCancelled(Void result) {
        service.mCurProcessor = null;
    }
}
