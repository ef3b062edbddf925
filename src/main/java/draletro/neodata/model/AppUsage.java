/*
 * Holds one package's total foreground time and last-used time. All three values are set only
 * through the constructor.
 */
package draletro.neodata.model;

public class AppUsage {
    private String packageName;
    private long totalForegroundTime;
    private long lastTimeUsed;


    public AppUsage(String packageName, long totalForegroundTime, long lastTimeUsed) {
        this.packageName = packageName;
        this.totalForegroundTime = totalForegroundTime;
        this.lastTimeUsed = lastTimeUsed;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTotalForegroundTime() {
        return totalForegroundTime;
    }

}
