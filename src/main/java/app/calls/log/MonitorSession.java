package app.calls.log;

import android.content.Context;

import app.autotest.AutoTestManager;
import app.prefs.AppPrefs;
import app.util.DataStore;

/**
 * One run of the SDK: its auto tests, its call-usage store and its run counters.
 */
public class MonitorSession {
    private final MonitorSettings settings;
    private final AutoTestManager autoTestManager;
    final SnapshotStore snapshotStore;
    private final PerfStats perfStats;

    MonitorSession(Context context, MonitorSettings settings) {
        this.settings = settings;
        perfStats = AppPrefs.loadPerfStats();
        snapshotStore = new SnapshotStore(new DataStore(context, settings.getDbName()));
        autoTestManager = new AutoTestManager();
    }

    public AutoTestManager getAutoTestManager() {
        return autoTestManager;
    }

    public MonitorSettings getSettings() {
        return settings;
    }

    /**
     * Keeps the run counters stored.
     */
    public void pollHealth() {
        AppPrefs.saveTrafficStats(null, perfStats);
    }
}
