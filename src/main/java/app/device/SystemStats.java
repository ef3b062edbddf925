package app.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

import app.services.Device;

/**
 * The SDK's clocks: the current time is the wall clock in ms, the monotonic time a ms clock for
 * durations.
 */
public class SystemStats {

    public static long getMonotonicTime() {
        return System.nanoTime() / 1000000L;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Milliseconds since boot, sleep included.
     */
    public static long getElapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Fires the intent delayMs from now, waking the device.
     */
    public static void scheduleWakeup(PendingIntent intent, long delayMs) {
        Device.getAlarmApi().setAlarm(AlarmManager.ELAPSED_REALTIME_WAKEUP, delayMs, intent);
    }
}
