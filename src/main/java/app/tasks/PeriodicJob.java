/*
 * Base for jobs that run periodically through NetPerformJobService. schedule registers the
 * instance with that service as a listener. It then builds a persisted periodic JobInfo for the
 * given id, interval and network type, cancels any job with that id and schedules the new one. The
 * job callbacks are empty here.
 */
package app.tasks;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.os.Build;

import app.calls.log.Monitor;
import app.services.Device;
import app.services.api.JobSchedulerApi;

import com.vodafone.netperform.runtime.NetPerformJobService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class PeriodicJob implements NetPerformJobService.JobServiceListener {

    /**
     * Create a job builder targeting the NetPerform job service.
     * @param jobId     id of the job
     * @return          builder for the job
     */
    private JobInfo.Builder createBuilder(int jobId) {
        ComponentName serviceName = new ComponentName(
                Monitor.getAppContext(),
                NetPerformJobService.class
        );
        return new JobInfo.Builder(jobId, serviceName);
    }

    /**
     * Cancel any job with the same id and schedule the given job.
     * @param job       job to schedule
     */
    private void scheduleJob(JobInfo job) {
        JobSchedulerApi scheduler = Device.getJobScheduler();
        scheduler.cancel(job.getId());
        scheduler.schedule(job);
    }

    public void schedule(int jobId, long intervalMs) {
        // Defaults to NETWORK_TYPE_ANY, so the job needs some network connection but not a
        // particular kind.
        schedule(jobId, intervalMs, JobInfo.NETWORK_TYPE_ANY);
    }

    public void schedule(int jobId, long interval, int netType) {
        // Below Lollipop the call returns without registering or scheduling anything.
        if (Device.getApiLevel() >= Build.VERSION_CODES.LOLLIPOP) {
            // The listener is registered before the job is scheduled, so the service already knows
            // this instance when the job fires.
            NetPerformJobService.registerListener(this);
            // The backoff base is 15 * 60 * 1000 = 900000 ms, and the linear policy spaces retries
            // at 15, 30, then 45 minutes. The interval is in milliseconds.
            JobInfo.Builder builder = createBuilder(jobId)
                    .setPeriodic(interval)
                    .setPersisted(true)
                    .setRequiredNetworkType(netType)
                    .setBackoffCriteria(BACKOFF_DEADLINE, JobInfo.BACKOFF_POLICY_LINEAR);
            scheduleJob(builder.build());
        }
    }

    @Override
    public void onStartJob(JobParameters params) {
    }

    @Override
    public void onStopJob(JobParameters params) {
    }

    /////////////// Constants //////

    private static final long BACKOFF_DEADLINE     = 15 * 60 * 1000;
}
