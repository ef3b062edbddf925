/*
 * Passes job scheduling and cancelling straight to the system JobScheduler fetched from the given
 * context.
 */
package app.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import app.services.api.JobSchedulerApi;

public class JobSchedulerProvider implements JobSchedulerApi {
    private final JobScheduler jobScheduler;

    JobSchedulerProvider(Context context) {
        // The constructor is package-private, and Device.getJobScheduler builds a new instance on
        // each call.
        jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public void schedule(JobInfo info) {
        jobScheduler.schedule(info);
    }

    @Override
    public void cancelAll() {
        jobScheduler.cancelAll();
    }

    @Override
    public void cancel(int id) {
        jobScheduler.cancel(id);
    }
}
