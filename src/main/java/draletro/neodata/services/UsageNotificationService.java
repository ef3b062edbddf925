/*
 * Keeps a foreground notification that shows mobile data use for one or two plans and refreshes it
 * about once a minute. onCreate posts a notification with the initial empty values, so the service
 * is in the foreground at once. Each onStartCommand runs DataUsageTask when usage notifications
 * are enabled and usage-stats access is granted; the task fills the shared text and percent fields
 * in the background and then reposts the single or dual layout. It then schedules an exact alarm
 * that starts this service again after one minute, which repeats the cycle, and onDestroy cancels
 * that alarm.
 */
package draletro.neodata.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draletro.deeta.R;
import com.vodafone.netperform.a_2;
import com.vodafone.netperform.b_2;

import java.util.Locale;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.PermissionUtils;
import draletro.neodata.SimUtils;
import draletro.neodata.activities.SplashActivity;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.PlanPair;
import draletro.neodata.usage.PlanUsageTracker;

public class UsageNotificationService extends Service {

	/**
	 * These fields are written by DataUsageTask and read by the two show methods; before the task
	 * runs, the single layout shows empty text and a zero bar, and the dual fields are still null
	 * and zero.
	 */
	private String usageText;
	private String secondaryUsageText;
	private String daysText;
	private String primaryCarrier;
	private String secondaryCarrier;

	private int primaryPercent;
	private int secondaryPercent;

	/**
	 * Supplies the saved profile type that picks the single or dual layout.
	 */
	PlanUsageTracker repository;
	private SharedPreferences prefs;
	private PendingIntent alarmIntent;


	private boolean isDarkMode() {
		// With no saved choice the dark layouts are used.
		return prefs.getBoolean("sp_tool_not_dm", true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		prefs = getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);

		usageText = "";
		primaryPercent = 0;
		daysText = "";

		repository = new PlanUsageTracker(getApplicationContext());

		int profileType = repository.getSavedProfileType();

		// Profile type 0 shows one plan; type 1 shows two, except from Android Q on, where it uses
		// the single layout. Other values post nothing here.
		if (profileType == Constants.PROFILE_TYPE_SINGLE) {
			showNotification();
		} else if (profileType == Constants.PROFILE_TYPE_DUAL) {
			if (SimUtils.isAndroidQOrLater()) {
				showNotification();
			} else {
				showDualNotification();
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A stopped service sets no further refresh; a restart schedules it again.
		if (alarmIntent != null) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarmIntent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		// Runs before the usage refresh on each start, but only when SimUtils.isMexicanSim returns
		// true.
		if (SimUtils.isMexicanSim(getApplicationContext())) {
			initNetPerform();
		}

		// When either check fails, the notification keeps its last content, but the alarm below is
		// still set, so the service keeps waking each minute.
		boolean notifyEnabled = prefs.getBoolean("sp_us_not", true);

		boolean hasUsageStatsPermission = PermissionUtils.hasUsageStatsPermission(this);

		int profileType = repository.getSavedProfileType();

		if (notifyEnabled && hasUsageStatsPermission) {
			// The task reads usage off the main thread and reposts the notification from
			// onPostExecute on the main thread.
			new DataUsageTask().execute();
		}

		// Scheduling on each start forms the refresh loop: the alarm targets this service, and its
		// next onStartCommand schedules the following alarm.
		scheduleAlarm(profileType);

		return START_STICKY;
	}

	private void scheduleAlarm(int profileType) {
		final Intent intent = new Intent(this, UsageNotificationService.class);
		// Each profile type gets its own request code, so single and dual alarms are separate
		// PendingIntents; FLAG_UPDATE_CURRENT reuses one with the same code.
		alarmIntent = null;
		if (profileType == Constants.PROFILE_TYPE_SINGLE) {
			alarmIntent = PendingIntent.getService(this, Constants.USAGE_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (profileType == Constants.PROFILE_TYPE_DUAL) {
			alarmIntent = PendingIntent.getService(this, Constants.DUAL_USAGE_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Before KitKat, set is already exact; from KitKat on, set may be batched, so setExact
		// keeps the spacing. The delay is 1 × 60 × 1000 = 60,000 ms after the current elapsed time
		// since boot, and the wakeup type lets it wake the device.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
					1 * 60 * 1000, alarmIntent);
		} else {
			manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
					1 * 60 * 1000, alarmIntent);
		}
	}

	private void showDualNotification() {

		Log.d("UsageNotificationServic", "showDualNotification: ");
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 1 keeps this tap intent apart from the single layout's request code 0.
		PendingIntent activity = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_neodata_logo);

		final RemoteViews remoteView;
		if ( isDarkMode() ) {
			remoteView = new RemoteViews(getPackageName(), R.layout.notification_dual_data_usage_dark);
		} else {
			remoteView = new RemoteViews(getPackageName(), R.layout.notification_dual_data_usage);
		}

		remoteView.setImageViewResource(R.id.notification_data_usage_icon, R.mipmap.ic_launcher);
		// The bar's maximum is 100, so the percent field maps straight onto it.
		remoteView.setProgressBar(R.id.notification_data_usage_bar, 100, primaryPercent, false);
		remoteView.setTextViewText(R.id.notification_data_usage_text, usageText);
		remoteView.setTextViewText(R.id.notification_carrier_text, primaryCarrier);
		remoteView.setProgressBar(R.id.notification_data_usage_bar_sec, 100, secondaryPercent, false);
		remoteView.setTextViewText(R.id.notification_data_usage_text_sec, secondaryUsageText);
		remoteView.setTextViewText(R.id.notification_carrier_text_sec, secondaryCarrier);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ch_id_pe_du");
		builder.setSmallIcon(R.drawable.ic_neodata_logo);
		builder.setLargeIcon(largeIcon); // to set large icon (optional)
		builder.setContentIntent(activity);
		builder.setOngoing(true);
		// Public visibility shows the dual view on the lock screen, while the single layout uses
		// private visibility.
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		builder.setContent(remoteView);
		// The single and dual layouts use different notification ids and channels.
		startForeground(Constants.DUAL_USAGE_NOTIFICATION_ID, builder.build());
	}

	private void showNotification() {

		Log.d("UsageNotificationServic", "showNotification: ");
		Intent intent = new Intent(this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_neodata_logo);

		final RemoteViews remoteView;
		if ( isDarkMode() ) {
			remoteView = new RemoteViews(getPackageName(), R.layout.notification_data_usage_dark);
		} else {
			remoteView = new RemoteViews(getPackageName(), R.layout.notification_data_usage);
		}

		remoteView.setImageViewResource(R.id.notification_data_usage_icon, R.mipmap.ic_launcher);

		remoteView.setProgressBar(R.id.notification_data_usage_bar, 100, primaryPercent, false);
		remoteView.setTextViewText(R.id.notification_data_usage_text, usageText);
		// Only the single layout shows days left; the dual layout shows carrier names instead.
		remoteView.setTextViewText(R.id.notification_days_text, daysText);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ch_id_pe");
		builder.setSmallIcon(R.drawable.ic_neodata_logo);
		builder.setLargeIcon(largeIcon); // to set large icon (optional)
		builder.setContentIntent(activity);
		builder.setOngoing(true);
		builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		builder.setContent(remoteView);
		// Calling startForeground again with the same id replaces the content, which is how each
		// refresh updates the notification.
		startForeground(Constants.USAGE_NOTIFICATION_ID, builder.build());
	}

	private class DataUsageTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... args) {

			// The profile type is read again here, so a change since onCreate still picks the
			// right layout.
			PlanUsageTracker repository = new PlanUsageTracker(getApplicationContext());
			int profileType = repository.getSavedProfileType();

			if (profileType == Constants.PROFILE_TYPE_SINGLE) {
				if (PermissionUtils.hasPhoneStatePermission(UsageNotificationService.this)) {

					DataPlan dataPlan = repository.getPlanModel(0L);

					String internetUsage = repository.formatUsageInUnits(0);
					// The int cast truncates toward zero, so 42.9 percent becomes 42.
					primaryPercent = (int) repository.getUsagePercent(dataPlan);

					ByteUnit unit = repository.getDataUnitFor(0);

					repository.getDaysUntilReset(dataPlan);

					// Amount and unit are joined as "<amount> <unit>" with Locale.US before going
					// into the translated UsageUsed string.
					usageText = getString(R.string.UsageUsed,
							String.format(Locale.US, "%s %s", internetUsage, unit));
					daysText = repository.getDaysLeftLabel(dataPlan);

				} else {
					// Without phone-state permission only the message changes; percent and days
					// keep their previous values.
					usageText = getString(R.string.error_phone_permission_not_granted);
				}

				return 0;
			}

			if (profileType == Constants.PROFILE_TYPE_DUAL) {
				// From Android Q on, the dual profile is read and shown like the single one,
				// matching the choice in onCreate.
				if (SimUtils.isAndroidQOrLater()) {
					if (PermissionUtils.hasPhoneStatePermission(UsageNotificationService.this)) {

						DataPlan dataPlan = repository.getPlanModel(0L);

						String internetUsage = repository.formatUsageInUnits(0);
						primaryPercent = (int) repository.getUsagePercent(dataPlan);

						ByteUnit unit = repository.getDataUnitFor(0);

						repository.getDaysUntilReset(dataPlan);

						usageText = getString(R.string.UsageUsed,
								String.format(Locale.US, "%s %s", internetUsage, unit));
						daysText = repository.getDaysLeftLabel(dataPlan);

					} else {
						usageText = getString(R.string.error_phone_permission_not_granted);
					}

					return 0;
				}

				// Before Q, both plans come from the saved pair and each is read by its own
				// subscription id; returning 1 tells onPostExecute to use the dual layout.
				PlanPair planPair = repository.loadPlanPair();

				DataPlan mainPlanModel = planPair.getMainPlanModel();
				DataPlan secondaryPlanModel = planPair.getSecondaryPlanModel();

				String internetUsage = repository.formatUsageInUnits(mainPlanModel.getSubscription_id());
				primaryPercent = (int) repository.getUsagePercent(mainPlanModel);

				ByteUnit unit = repository.getDataUnitFor(mainPlanModel.getSubscription_id());

				usageText = getString(R.string.UsageUsed,
						String.format(Locale.US, "%s %s", internetUsage, unit));
				primaryCarrier = mainPlanModel.getCarrier();

				String secondaryInternetUsage = repository.formatUsageInUnits(secondaryPlanModel.getSubscription_id());
				secondaryPercent = (int) repository.getUsagePercent(secondaryPlanModel);

				ByteUnit secondaryUnit = repository.getDataUnitFor(secondaryPlanModel.getSubscription_id());

				secondaryUsageText = getString(R.string.UsageUsed,
						String.format(Locale.US, "%s %s", secondaryInternetUsage, secondaryUnit));

				secondaryCarrier = secondaryPlanModel.getCarrier();
				return 1;

			}
			// Unknown profile types fall back to the single layout.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer layout) {
			// The Integer unboxes for these comparisons; any value other than 0 or 1 reposts
			// nothing.
			if (layout == 0) {
				showNotification();
			} else if (layout == 1) {
				showDualNotification();
			}

		}
	}

	private void initNetPerform() {

		b_2 callback = new b_2() {
			@Override
			public void e(b_2.a_2 result) {

			}

			@Override
			public void d() {

			}

			@Override
			public void a() {

			}

			@Override
			public void b() {

			}

			@Override
			public void c() {

			}

			@Override
			public void f() {

			}
		};

		// The callback ignores every event. a_2.i is called only when a_2.e and a_2.d both return
		// false, and any exception is recorded with Crashlytics instead of reaching
		// onStartCommand.
		try {
			if (!a_2.e() && !a_2.d()) {
				a_2.i(callback);
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

	}

}
