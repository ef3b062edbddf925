/*
 * Renders one RemoteViews layout and pushes it to every given widget id. onReceive turns the
 * custom update broadcast into an onUpdate call for all ids of this provider. onUpdate reads the
 * plan, usage figures and units from PlanUsageTracker, or shows a permission error when
 * phone-state permission is missing. onEnabled and onDisabled schedule and cancel the periodic
 * refresh job under one shared job id.
 */
package draletro.neodata.widgets;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.draletro.deeta.R;

import java.util.Locale;

import draletro.neodata.Constants;
import draletro.neodata.PermissionUtils;
import draletro.neodata.SimUtils;
import draletro.neodata.model.DataPlan;
import draletro.neodata.services.WidgetJobService;
import draletro.neodata.usage.PlanUsageTracker;

/**
 * Home-screen widget with the plan's used amount and percent, the same figures the usage
 * notification shows. WidgetJobService's "neo.widget.update" broadcast refreshes it while at
 * least one widget exists.
 */
public class NeoMonitorWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handles the standard widget broadcasts first; the custom action is
        // checked afterwards.
        super.onReceive(context, intent);
        if ("neo.widget.update".equals(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // The ids are looked up here because the custom broadcast does not carry any.
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, NeoMonitorWidget.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_neo_monitor);
        if (PermissionUtils.hasPhoneStatePermission(context)) {
            PlanUsageTracker repository = new PlanUsageTracker(context);
            // Before Android Q a dual plan shows its main SIM, like the first row of the dual
            // notification; otherwise subscription 0 as in the single notification.
            DataPlan dataPlan = repository.getPlanModel(0L);
            int subId = 0;
            if (repository.getSavedProfileType() == Constants.PROFILE_TYPE_DUAL && !SimUtils.isAndroidQOrLater()) {
                dataPlan = repository.loadPlanPair().getMainPlanModel();
                subId = dataPlan.getSubscription_id();
            }
            // The cast truncates the fraction, so a usage of 67.9 shows as 67%.
            int percent = (int) repository.getUsagePercent(dataPlan);
            views.setTextViewText(R.id.widget_used, context.getString(R.string.UsageUsed,
                    String.format(Locale.US, "%s %s", repository.formatUsageInUnits(subId), repository.getDataUnitFor(subId))));
            views.setTextViewText(R.id.widget_percent, percent + "%");
            // A maximum of 100 matches the percent scale, and false makes the bar determinate.
            views.setProgressBar(R.id.widget_progress, 100, percent, false);
        } else {
            views.setTextViewText(R.id.widget_used, context.getString(R.string.error_phone_permission_not_granted));
        }
        // The same views object goes to every id, so all widgets show identical figures.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * The first widget schedules the refresh job; persisted, it survives a reboot.
     */
    @Override
    public void onEnabled(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(WidgetJobService.jobId,
                new ComponentName(context, WidgetJobService.class))
                .setPeriodic(15 * 60 * 1000)
                .setPersisted(true)
                .build());
    }

    @Override
    public void onDisabled(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Uses the same job id as onEnabled and runs once the last widget has been removed.
        scheduler.cancel(WidgetJobService.jobId);
    }
}
