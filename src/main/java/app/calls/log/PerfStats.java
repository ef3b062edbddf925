package app.calls.log;

import app.device.SystemStats;

/**
 * The SDK's run counters, kept in its preferences: lt the time of the last load, ut the app's
 * uptime (s), rsa the app restarts, rsd the device restarts, mp the memory peak (kB), ldrt the
 * time since boot at the last load.
 */
public class PerfStats {
    private long lastLoadTime;
    private int upTime;
    private int appRestarts;
    private int deviceRestarts;
    private int memoryPeak;
    private long lastElapsedRealtime;

    /**
     * The device restarted since the last load: counts the restart.
     */
    public void resetCounters() {
        deviceRestarts++;
    }

    /**
     * Stamps the load with the current time.
     */
    public void markUpdated() {
        lastLoadTime = SystemStats.getCurrentTime();
    }

    public long getLt() { return lastLoadTime; }
    public void setLt(long lastLoadTime) { this.lastLoadTime = lastLoadTime; }
    public int getUt() { return upTime; }
    public void setUt(int upTime) { this.upTime = upTime; }
    public int getRsa() { return appRestarts; }
    public void setRsa(int appRestarts) { this.appRestarts = appRestarts; }
    public int getRsd() { return deviceRestarts; }
    public void setRsd(int deviceRestarts) { this.deviceRestarts = deviceRestarts; }
    public int getMp() { return memoryPeak; }
    public void setMp(int memoryPeak) { this.memoryPeak = memoryPeak; }
    public long getLdrt() { return lastElapsedRealtime; }
    public void setLdrt(long lastElapsedRealtime) { this.lastElapsedRealtime = lastElapsedRealtime; }
}
