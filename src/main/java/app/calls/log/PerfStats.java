package app.calls.log;

import app.device.SystemStats;

/**
 * The SDK's run counters, kept in its preferences: lt the time of the last load, ut the app's
 * uptime (s), rsa the app restarts, rsd the device restarts, mp the memory peak (kB), ldrt the
 * time since boot at the last load.
 */
public class PerfStats {
    private long lt;
    private int ut;
    private int rsa;
    private int rsd;
    private int mp;
    private long ldrt;

    /**
     * The device restarted since the last load: counts the restart.
     */
    public void resetCounters() {
        rsd++;
    }

    /**
     * Stamps the load with the current time.
     */
    public void markUpdated() {
        lt = SystemStats.getCurrentTime();
    }

    public long getLt() { return lt; }
    public void setLt(long lt) { this.lt = lt; }
    public int getUt() { return ut; }
    public void setUt(int ut) { this.ut = ut; }
    public int getRsa() { return rsa; }
    public void setRsa(int rsa) { this.rsa = rsa; }
    public int getRsd() { return rsd; }
    public void setRsd(int rsd) { this.rsd = rsd; }
    public int getMp() { return mp; }
    public void setMp(int mp) { this.mp = mp; }
    public long getLdrt() { return ldrt; }
    public void setLdrt(long ldrt) { this.ldrt = ldrt; }
}
