/*
 * Checks that a periodic job is scheduled through the platform JobScheduler, and that the SDK's
 * job service hands a start to it. CountingJob only records the parameters it receives, so the
 * test can see that the job was reached.
 */
package app.tasks;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import app.TestSdk;

import com.vodafone.netperform.runtime.NetPerformJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PeriodicJobTest {

    static class CountingJob extends PeriodicJob {
        final List<JobParameters> started = new ArrayList<>();

        @Override
        public void onStartJob(JobParameters params) {
            started.add(params);
        }
    }

    @Test
    public void scheduledJobRunsThroughTheJobService() {
        TestSdk.start();
        CountingJob job = new CountingJob();
        // Scheduling id 7 twice leaves one pending job with the second interval of 2 hours, so a
        // later call replaces the earlier one.
        job.schedule(7, 3600000L, JobInfo.NETWORK_TYPE_UNMETERED);
        job.schedule(7, 7200000L, JobInfo.NETWORK_TYPE_UNMETERED);

        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo info = scheduler.getPendingJob(7);
        // The job targets the SDK's job service, persists across reboots, repeats, and needs an
        // unmetered network.
        assertEquals(NetPerformJobService.class.getName(), info.getService().getClassName());
        assertTrue(info.isPersisted());
        assertTrue(info.isPeriodic());
        assertEquals(7200000L, info.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, info.getNetworkType());

        NetPerformJobService service = Robolectric.setupService(NetPerformJobService.class);
        // Even with null parameters, the service passes the start to the scheduled job and returns
        // false, so the scheduler does not wait for a finish call.
        assertFalse(service.onStartJob(null));
        assertEquals(1, job.started.size());
    }
}
