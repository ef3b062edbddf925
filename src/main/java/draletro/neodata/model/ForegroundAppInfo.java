/*
 * Holds one app's foreground usage (name, package, icon, foreground time in milliseconds and the
 * time it was last used) and formats the two times for display.
 */
package draletro.neodata.model;

import android.graphics.drawable.Drawable;

import java.util.Calendar;

/**
 * Model class for application foreground usage information
 */
public class ForegroundAppInfo {
    private String appName;
    private String packageName;
    private Drawable icon;
    private long timeInForeground; // in milliseconds
    /**
     * Milliseconds since the epoch, as read by Calendar.setTimeInMillis in getFormattedLastTime.
     */
    private long lastTimeUsage;

    /* Getters */
    public String getAppName() {
        return appName;
    }

    /**
     * Returns the last time usage in HH:MM format
     */
    public String getFormattedLastTime() {
        // Calendar.getInstance uses the device's default time zone, so the same timestamp can
        // print different clock times on differently configured devices; 9:05 prints as 09:05.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(lastTimeUsage);
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Returns the time in foreground in the format: 1h 23m
     */
    public String getFormattedTimeInForeground() {
        // Integer division drops partial units: 5,400,000 ms is 1 whole hour and 90 whole minutes,
        // and 90 modulo 60 gives 1h 30m.
        long hours = (timeInForeground / (1000 * 60 * 60)) % 24;
        long minutes = (timeInForeground / (1000 * 60)) % 60;
        return String.format("%dh %dm", hours, minutes);
    }

    public Drawable getIcon() {
        return icon;
    }

    public long getLastTimeUsage() {
        return lastTimeUsage;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTimeInForeground() {
        return timeInForeground;
    }

    /* Setters */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLastTimeUsage(long lastTimeUsage) {
        this.lastTimeUsage = lastTimeUsage;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTimeInForeground(long timeInForeground) {
        this.timeInForeground = timeInForeground;
    }
}
