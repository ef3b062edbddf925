/*
 * Wraps AlarmManager for one-shot and inexact repeating alarms, turning a relative delay into the
 * absolute trigger time that AlarmManager expects.
 */
package app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import app.services.api.AlarmApi;

public class AlarmProvider implements AlarmApi {
    private final AlarmManager alarmManager;

    AlarmProvider(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * deltaMillis is counted from now on the clock the alarm type uses.
     */
    @Override
    public void setAlarm(int type, long deltaMillis, PendingIntent intent) {
        // Example: ELAPSED_REALTIME_WAKEUP with delta 5000 at 120000 ms since boot triggers at
        // 125000; RTC types add the delta to wall-clock time instead.
        boolean elapsed = type == AlarmManager.ELAPSED_REALTIME || type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
        long now = elapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
        alarmManager.set(type, now + deltaMillis, intent);
    }

    @Override
    public void cancelAlarm(PendingIntent intent) {
        alarmManager.cancel(intent);
    }

    @Override
    public void setRepeatingAlarm(PendingIntent intent, long intervalMillis) {
        // The first firing comes one interval from now on the boot clock, and the system may shift
        // firings to batch them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + intervalMillis, intervalMillis, intent);
    }
}
