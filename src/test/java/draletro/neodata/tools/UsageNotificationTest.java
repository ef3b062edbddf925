/*
 * Tests the persistent usage notification: its layout and contents for one and for two plans, the
 * alarm that refreshes it every minute, and the settings switches that stop it, restart it or keep
 * it off. start() runs the service through create and one start command and returns the foreground
 * notification it last set. shown() inflates that notification's remote views so that text and
 * progress can be read. Switch changes are checked three ways: through the stored preferences,
 * through the services the activity stops and starts, and through the layout a new start() picks.
 */
package draletro.neodata.tools;

import static draletro.neodata.Install.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.draletro.deeta.R;
import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import draletro.neodata.activities.NeoMainActivity;
import draletro.neodata.activities.ToolNotificationActivity;
import draletro.neodata.model.DataPlan;
import draletro.neodata.services.UsageNotificationService;

@RunWith(RobolectricTestRunner.class)
public class UsageNotificationTest {

    @Before
    public void setUp() {
        // Inline AsyncTask execution lets the service's background work finish within start().
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
    }

    private Notification start() {
        ServiceController<UsageNotificationService> service =
                Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);
        idle();
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private View shown(Notification notification) {
        // Applying the remote views inflates the real layout, so the tests see the text and
        // progress values the service bound.
        return notification.contentView.apply(app(), new FrameLayout(app()));
    }

    @Test
    public void postsUsageAndRefreshesEveryMinute() {
        single(plan("Carrier", 1000 * MB));
        mobile(10001, 250 * MB);
        Notification notification = start();

        assertEquals(R.layout.notification_data_usage_dark, notification.contentView.getLayoutId());
        View view = shown(notification);
        assertEquals(app().getString(R.string.UsageUsed, "250 MB"), text(view, R.id.notification_data_usage_text));
        // 250 MB of a 1000 MB plan gives a progress of 25.
        assertEquals(25, ((ProgressBar) view.findViewById(R.id.notification_data_usage_bar)).getProgress());
        assertFalse(text(view, R.id.notification_days_text).isEmpty());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app()
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Exact equality holds because Robolectric's clock does not advance on its own between the
        // service scheduling the alarm and this read.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000, alarm.triggerAtTime);
        // The alarm's pending intent targets the service itself, so each firing starts the service
        // again.
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void twoPlansBeforeAndroidTenShowOneRowEachInTheChosenTheme() {
        // SDK_INT 28 selects the pre-Android 10 path, where the dual layout is expected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        DataPlan second = plan("Second", 100 * MB);
        second.setSubscription_id(2);
        pair(plan("Main", 100 * MB), second);
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Subscriptions 0 and 2 both resolve to the same telephony manager, so per-subscription
        // lookups for them get an instance rather than none.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(0, tm);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(2, tm);
        mobile(10001, 50 * MB);

        Notification notification = start();
        assertEquals(R.layout.notification_dual_data_usage_dark, notification.contentView.getLayoutId());
        View view = shown(notification);
        assertEquals("Main", text(view, R.id.notification_carrier_text));
        assertEquals("Second", text(view, R.id.notification_carrier_text_sec));

        // With the dark-mode preference off, a fresh start is expected to use the light dual
        // layout.
        prefs().edit().putBoolean("sp_tool_not_dm", false).commit();
        assertEquals(R.layout.notification_dual_data_usage, start().contentView.getLayoutId());
    }

    @Test
    public void switchesKeepStateRestartAndStopTheService() {
        single(plan("Carrier", 1000 * MB));
        ToolNotificationActivity activity = Robolectric.setupActivity(ToolNotificationActivity.class);
        Switch main = activity.findViewById(R.id.main_switch);
        Switch dark = activity.findViewById(R.id.dark_mode_switch);
        assertTrue(main.isChecked() && dark.isChecked());

        // Turning dark mode off is expected to store false, stop the service and start it again,
        // and the restarted service to use the light single-plan layout.
        dark.setChecked(false);
        assertFalse(prefs().getBoolean("sp_tool_not_dm", true));
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        Intent restarted = shadowOf(activity).getNextStartedService();
        assertEquals(UsageNotificationService.class.getName(), restarted.getComponent().getClassName());
        assertEquals(R.layout.notification_data_usage, start().contentView.getLayoutId());

        main.setChecked(false);
        assertFalse(prefs().getBoolean("sp_tool_not_act", true));
        assertNotNull(shadowOf(activity).getNextStoppedService());

        // A new activity reads both switches back as off, so their state comes from the stored
        // preferences rather than from the old activity.
        ToolNotificationActivity again = Robolectric.setupActivity(ToolNotificationActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.main_switch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.dark_mode_switch)).isChecked());
    }

    @Test
    public void mainScreenStartsItUnlessSwitchedOffAndStoppedItStaysStopped() {
        single(plan("Carrier", 1000 * MB));
        NeoMainActivity main = Robolectric.setupActivity(NeoMainActivity.class);
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());

        // Auto-schedule makes scheduled alarms fire as the looper clock moves, so the two-minute
        // idle below passes the one-minute refresh alarm.
        ShadowAlarmManager.setAutoSchedule(true);
        ServiceController<UsageNotificationService> service =
                Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);
        idle();
        ToolNotificationActivity tool = Robolectric.setupActivity(ToolNotificationActivity.class);
        ((Switch) tool.findViewById(R.id.main_switch)).setChecked(false);
        // Destroying the service after the switch is off lets the check below see whether its
        // pending refresh brings it back.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // No start after two minutes means the refresh alarm did not relaunch the stopped service.
        assertNull(shadowOf(app()).getNextStartedService());

        // Opening the main screen again does not start it either while the switch is off.
        assertNull(shadowOf(Robolectric.setupActivity(NeoMainActivity.class)).getNextStartedService());
    }
}
