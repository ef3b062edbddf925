package app.calls.log;

import android.os.Build;

import app.util.DataStore;
import app.calls.log.CallSession;
import app.calls.log.Monitor;
import app.calls.log.MonitorSession;
import app.calls.log.NetUsage;
import app.device.SystemStats;
import app.prefs.AppPrefs;
import app.services.Device;

public final class SnapshotStore {
    private long lastCallTs  = AppPrefs.getLastCallTs(SystemStats.getCurrentTime());
    long lastCheckTime = SystemStats.getCurrentTime();
    private final DataStore store;
    UsageAggregator aggregator;

    /**
     * The forced refresh sets the days kept to 60 as soon as the store is built.
     */
    public SnapshotStore(DataStore store) {
        this.store = store;
        aggregator = new UsageAggregator();
        maybeRefresh(true);
    }

    private int countTypeTwo(NetUsage[] usages) {
        int count = 0;
        for (NetUsage usage : usages) {
            if (usage.type == 2) {
                count++;
            }
        }
        return count;
    }

    /**
     * 24*60*60*1000 is one day in milliseconds, 86,400,000.
     */
    private void maybeRefresh(boolean force) {
        // reset the days kept when forced or once every 24 hours
        if ((SystemStats.getCurrentTime() > lastCheckTime + (24*60*60*1000)) || force) {
            store.setKeepDays(60);
            lastCheckTime = SystemStats.getCurrentTime();
        }
    }

    private void pollHealth() {
        MonitorSession session = Monitor.getSession();
        if (session != null) {
            session.pollHealth();
        }
    }

    private void updateSettings() {
        // switch the session's settings to mode 1
        MonitorSession session = Monitor.getSession();
        if (session != null) {
            session.getSettings().setMode(1);
        }
    }

    /**
     * Returns the number of code-2 usages built, or -1 without an aggregator. The range starts at
     * the time of the previous run.
     */
    public int aggregate(CallSession[] calls) {
        // aggregates net usage stats
        if (aggregator == null) {
            return -1;
        }

        long now = SystemStats.getCurrentTime();

        // build usages from the calls since the last run
        NetUsage[] usages = aggregator.getUsages(calls, lastCallTs, now);

        // save them to store
        if (usages.length > 0) {
            // pollHealth runs only when something was saved.
            store.save(usages);
            pollHealth();
        }

        int unknown = countTypeTwo(usages);
        if (unknown == 0) {
            if (Device.getApiLevel() < Build.VERSION_CODES.JELLY_BEAN) {
                updateSettings();
            }
        }
        // Advances even when nothing was built. It is also written to AppPrefs, which seeds
        // lastCallTs at construction.
        lastCallTs = now;
        AppPrefs.setLastCallTs(now);

        // check for a new day and reset the days kept
        maybeRefresh(false);

        return unknown;
    }

    public NetUsage[] getUsages() {
        return store.loadUsages();
    }
}
