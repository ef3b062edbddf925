/*
 * Declares setting one-shot and repeating alarms that fire a PendingIntent, and cancelling them.
 */
package app.services.api;

import android.app.PendingIntent;

public interface AlarmApi {
    void setAlarm(int type, long deltaMillis, PendingIntent intent);

    void cancelAlarm(PendingIntent intent);

    void setRepeatingAlarm(PendingIntent intent, long intervalMillis);

}
