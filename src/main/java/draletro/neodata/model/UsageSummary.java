/*
 * Pairs the device's total foreground time with per-app entries, and formats the total as hours
 * and minutes.
 */
package draletro.neodata.model;

import java.util.ArrayList;

public class UsageSummary {
    private long totalTimeInForegroundDevice;
    private ArrayList<ForegroundAppInfo> data;

    public UsageSummary(long totalTimeInForegroundDevice, ArrayList<ForegroundAppInfo> data) {
        this.totalTimeInForegroundDevice = totalTimeInForegroundDevice;
        this.data = data;
    }

    public ArrayList<ForegroundAppInfo> getData() {
        return data;
    }

    public String getFormattedTotalTime() {
        long totalMillis = this.totalTimeInForegroundDevice;
        // Whole days are dropped by the modulo 24. For example, 90,061,000 ms is 25 h 1 m 1 s and
        // formats as "01h 01m".
        int minutes = (int) (totalMillis / (60 * 1000) % 60);
        int hours = (int) (totalMillis / (60 * 60 * 1000) % 24);
       return String.format("%02dh %02dm", hours, minutes);
    }

    public long getTotalTimeInForegroundDevice() {
        return totalTimeInForegroundDevice;
    }
}
