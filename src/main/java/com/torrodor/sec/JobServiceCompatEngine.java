/*
 * Connects platform job callbacks to a JobIntentService. onStartJob stores the parameters and
 * starts one background JobWorkTask on the thread-pool executor if none is running. onStopJob
 * cancels that task and clears the stored parameters under lock.
 */
package com.torrodor.sec;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.os.AsyncTask;

public final class JobServiceCompatEngine extends JobServiceEngine {
    public final JobIntentService service;
    public final Object lock = new Object();
    public JobParameters jobParameters;

    public JobServiceCompatEngine(JobIntentService jobIntentService) {
        super(jobIntentService);
        service = jobIntentService;
    }

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        JobIntentService jobService = service;
        // Only one work task per service is started. Returning true tells the system the job keeps
        // running after this callback.
        if (jobService.mCurProcessor == null) {
            jobService.mCurProcessor = new JobWorkTask(jobService);
            jobService.mCurProcessor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        if (service.mCurProcessor != null) {
            // cancel(false) does not interrupt a running worker; it only marks the task cancelled.
            // Returning true asks the system to reschedule the job.
            service.mCurProcessor.cancel(false);
        }
        synchronized (lock) {
            this.jobParameters = null;
        }
        return true;
    }
}
