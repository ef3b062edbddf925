package app.calls.log;

import app.device.SystemStats;

/**
 * The SDK's run counters, kept in its preferences under prf.lt the time of the last load, prf.ut
 * the app's uptime (s), prf.rsa the app restarts, prf.rsd the device restarts, prf.mp the memory
 * peak (kB) and prf.ldrt the time since boot at the last load.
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
    public void countDeviceRestart() {
        deviceRestarts++;
    }

    /**
     * Stamps the load with the current time.
     */
    public void markUpdated() {
        lastLoadTime = SystemStats.getCurrentTime();
    }

    public long getLastLoadTime() { return lastLoadTime; }
    public void setLastLoadTime(long lastLoadTime) { this.lastLoadTime = lastLoadTime; }
    public int getUpTime() { return upTime; }
    public void setUpTime(int upTime) { this.upTime = upTime; }
    public int getAppRestarts() { return appRestarts; }
    public void setAppRestarts(int appRestarts) { this.appRestarts = appRestarts; }
    public int getDeviceRestarts() { return deviceRestarts; }
    public void setDeviceRestarts(int deviceRestarts) { this.deviceRestarts = deviceRestarts; }
    public int getMemoryPeak() { return memoryPeak; }
    public void setMemoryPeak(int memoryPeak) { this.memoryPeak = memoryPeak; }
    public long getLastElapsedRealtime() { return lastElapsedRealtime; }
    public void setLastElapsedRealtime(long lastElapsedRealtime) { this.lastElapsedRealtime = lastElapsedRealtime; }
}
