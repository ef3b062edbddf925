/*
 * Answers battery, charging, idle and screen questions from PowerManager and from the sticky
 * battery broadcast, which each battery check fetches anew. The idle and battery-optimization
 * checks need API 23 and return false on older devices.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import app.services.api.PowerApi;

public class PowerProvider implements PowerApi {
    private final Context context;
    private final PowerManager powerManager;

    PowerProvider(Context context) {
        this.context = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * The last battery broadcast, which the system keeps sticky.
     */
    private Intent batteryStatus() {
        // A null receiver registers nothing and just returns the sticky intent, or null when none
        // has been sent.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public boolean isPowerConnected() {
        Intent status = batteryStatus();
        // EXTRA_PLUGGED is 0 on battery and a plug type otherwise; a missing broadcast counts as
        // unplugged.
        return status != null && status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    @Override
    public boolean isDeviceIdle() {
        return Device.getApiLevel() >= Build.VERSION_CODES.M && powerManager.isDeviceIdleMode();
    }

    @Override
    public boolean isIgnoringBatteryOptimizations(String pkgName) {
        return Device.getApiLevel() >= Build.VERSION_CODES.M && powerManager.isIgnoringBatteryOptimizations(pkgName);
    }

    @Override
    public boolean isScreenOn() {
        return powerManager.isInteractive();
    }

    /**
     * Below 15 percent.
     */
    @Override
    public boolean isBatteryLow() {
        Intent status = batteryStatus();
        if (status == null) {
            return false;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Compares level*100 < scale*15 to avoid integer division: 14 of 100 gives 1400 < 1500,
        // true; 38 of 255 gives 3800 < 3825, true; a missing extra (-1) or a zero scale gives
        // false.
        return level >= 0 && scale > 0 && level * 100 < scale * 15;
    }

    @Override
    public boolean isCharging() {
        Intent status = batteryStatus();
        int state = status != null ? status.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        // A full battery counts as charging, and a missing broadcast gives -1 and so false.
        return state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    public PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
        // The caller owns the returned lock and must acquire and release it.
        return powerManager.newWakeLock(levelAndFlags, tag);
    }
}
