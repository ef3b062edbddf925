/*
 * Declares power and screen queries, covering charging, connected power, low battery, idle state
 * and battery-optimization exemption per package, plus wake-lock creation.
 */
package app.services.api;

import android.os.PowerManager;

public interface PowerApi {
    boolean isPowerConnected();

    boolean isDeviceIdle();

    boolean isIgnoringBatteryOptimizations(String pkgName);

    boolean isScreenOn();

    boolean isBatteryLow();

    boolean isCharging();

    PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag);
}
