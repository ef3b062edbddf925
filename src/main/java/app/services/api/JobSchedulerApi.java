/*
 * Declares scheduling a JobInfo and cancelling one job by id, or all jobs.
 */
package app.services.api;

import android.app.job.JobInfo;

public interface JobSchedulerApi {
    void schedule(JobInfo info);

    void cancelAll();

    void cancel(int id);

}
