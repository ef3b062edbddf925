/*
 * Stand-in for the measurement SDK's job service (the SDK's public face is not in this tree):
 * the JobService the SDK's periodic jobs are scheduled for. It hands each start and stop of a
 * job to the listeners registered with it.
 */
package com.vodafone.netperform.runtime;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetPerformJobService extends JobService {

    public interface JobServiceListener {
        void onStartJob(JobParameters params);

        void onStopJob(JobParameters params);
    }

    private static final Set<JobServiceListener> listeners = new CopyOnWriteArraySet<>();

    public static void registerListener(JobServiceListener listener) {
        listeners.add(listener);
    }

    /**
     * The listeners do their work before this returns, so the job is done.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        for (JobServiceListener listener : listeners) {
            listener.onStartJob(params);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        for (JobServiceListener listener : listeners) {
            listener.onStopJob(params);
        }
        return false;
    }
}
