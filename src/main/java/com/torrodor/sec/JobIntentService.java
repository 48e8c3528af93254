package com.torrodor.sec;

import android.app.Service;

/**
 * Service whose job work runs on mCurProcessor, a JobWorkTask, while a job is started.
 */
public abstract class JobIntentService extends Service {
    public JobWorkTask mCurProcessor;

    /** Does the job's work, on the task's background thread. */
    protected abstract void onHandleWork();
}
