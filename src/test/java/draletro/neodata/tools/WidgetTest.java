/*
 * Tests the usage widget's life cycle: enabling it schedules a periodic job, a placed widget shows
 * the plan's usage, running that job redraws it with newer usage, and disabling it cancels the
 * job. Broadcasts are sent straight to the widget provider, and the job is run by calling
 * onStartJob directly rather than through the scheduler.
 */
package draletro.neodata.tools;

import static draletro.neodata.Install.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.draletro.deeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import draletro.neodata.services.WidgetJobService;
import draletro.neodata.widgets.NeoMonitorWidget;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private void toWidget(String action) {
        // The explicit component delivers the broadcast to the widget provider alone.
        app().sendBroadcast(new Intent(action).setComponent(new ComponentName(app(), NeoMonitorWidget.class)));
        idle();
    }

    @Test
    public void addedWidgetShowsUsageAndTheScheduledJobRefreshesIt() {
        single(plan("Carrier", 200 * MB));
        mobile(10001, 50 * MB);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        toWidget(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        int id = widgets.createWidget(NeoMonitorWidget.class, R.layout.widget_neo_monitor);

        View view = widgets.getViewFor(id);
        assertEquals(app().getString(R.string.UsageUsed, "50 MB"), text(view, R.id.widget_used));
        // 50 MB of the 200 MB plan is 25%.
        assertEquals("25%", text(view, R.id.widget_percent));

        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(WidgetJobService.jobId);
        assertTrue(job.isPeriodic());
        assertEquals(WidgetJobService.class.getName(), job.getService().getClassName());

        // A further 50 MB makes 100 MB of 200 MB, so after the job runs the widget is expected to
        // show 50% and a progress of 50.
        mobile(10001, 50 * MB);
        Robolectric.buildService(WidgetJobService.class).create().get().onStartJob(null);
        idle();
        view = widgets.getViewFor(id);
        assertEquals("50%", text(view, R.id.widget_percent));
        assertEquals(50, ((ProgressBar) view.findViewById(R.id.widget_progress)).getProgress());

        toWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // Disabling the widget is expected to remove the pending job.
        assertNull(scheduler.getPendingJob(WidgetJobService.jobId));
    }
}
