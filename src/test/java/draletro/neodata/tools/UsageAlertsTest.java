/*
 * Drives the usage notification service one refresh at a time and checks three things: which
 * percentage checkpoint each refresh alerts, the daily share a per-day plan reports, and the days
 * left before a billing reset. Each check() starts the service afresh and reads back the
 * notification it posted, so consecutive calls show how the service steps through checkpoints
 * across refreshes.
 */
package draletro.neodata.tools;

import static draletro.neodata.Install.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.draletro.deeta.R;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import draletro.neodata.Constants;
import draletro.neodata.model.DataPlan;
import draletro.neodata.services.UsageNotificationService;
import draletro.neodata.usage.PlanUsageTracker;
import host.NetworkStatsHost;

@RunWith(RobolectricTestRunner.class)
public class UsageAlertsTest {

    /** The checkpoint a refresh of the usage notification alerts, or null when it posts none. */
    private String check() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first means a null result reflects this refresh only, not a notification left
        // from an earlier one.
        manager.cancel(Constants.PERCENTAGE_NOTIFICATION_ID);
        Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);
        idle();
        Notification n = shadowOf(manager).getNotification(Constants.PERCENTAGE_NOTIFICATION_ID);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String checkpoint(int percent) {
        return app().getString(R.string.notification_percentage_checkpoint, percent);
    }

    @Test
    public void eachCheckpointIsAlertedOnceLowestFirst() {
        // Running AsyncTask work inline on the calling thread lets each refresh finish before
        // check() reads the notification.
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        single(plan("Carrier", 100 * MB));
        mobile(10001, 60 * MB);
        assertNull(check());

        // Usage reaches 95 MB of 100 MB, past the 70, 80 and 90 checkpoints at once; the
        // assertions expect one alert per refresh, lowest first, then nothing.
        mobile(10001, 35 * MB);
        assertEquals(checkpoint(70), check());
        assertEquals(checkpoint(80), check());
        assertEquals(checkpoint(90), check());
        assertNull(check());

        // At 105 MB the 100 checkpoint follows, again just once.
        mobile(10001, 10 * MB);
        assertEquals(checkpoint(100), check());
        assertNull(check());
    }

    @Test
    public void perDayPlanCountsTodayAgainstTheDailyLimit() {
        DataPlan plan = new DataPlan();
        plan.setCycle_type(Constants.PLAN_CYCLE_CUSTOM);
        plan.setCycle_duration_days(30);
        plan.setStart_date(System.currentTimeMillis() - 10 * 24 * 3600 * 1000L);
        plan.setRaw_data_amount(3000 * MB);
        plan.setPerdaySet(true);
        plan.setDaily_limit_bytes(100 * MB);
        single(plan);
        // The 400 MB from three days ago lies inside the cycle but before today, so the expected
        // 50% is today's 50 MB over the 100 MB daily limit, not over the 3000 MB plan.
        NetworkStatsHost.addTraffic(10001, android.net.ConnectivityManager.TYPE_MOBILE, 400 * MB, 0,
                System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        mobile(10001, 50 * MB);

        assertEquals(50.0, new PlanUsageTracker(app()).getUsagePercent(plan), 0.01);
    }

    /**
     * From the bill day on, the days left reach the bill day of next month, kept within that
     * month's length as the cycle start keeps it (31 resets on the last day of a shorter month).
     */
    @Test
    public void daysLeftReachNextMonthsBillDayClampedToItsLength() {
        final Calendar today = Calendar.getInstance();
        today.set(2027, Calendar.JANUARY, 31, 12, 0);
        // Fixing now() to the 31st of a January whose February has 28 days makes bill day 31 fall
        // back to the 28th, which is 28 days ahead.
        PlanUsageTracker tracker = new PlanUsageTracker(app()) {
            @Override
            public long now() {
                return today.getTimeInMillis();
            }
        };
        DataPlan plan = new DataPlan();
        plan.setPostpaidBilldate(31);
        assertEquals(28, tracker.getDaysUntilReset(plan));
    }
}
