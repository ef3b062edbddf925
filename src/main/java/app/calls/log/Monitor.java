/*
 * Holds the SDK's single running instance, with the application context and settings, in static
 * volatile fields that start fills once under the class lock. Every static getter returns null, or
 * false for isRunning, until then. The instance owns a session built from that context and
 * settings, a location reader that needs the stored context, and a task list. reportThrowable and
 * storeTag add name/value pairs to a list that appendTags writes into a report and then empties,
 * so each pair goes out once.
 */
package app.calls.log;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import app.tasks.TaskConfig;
import app.util.SdkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The running SDK. Started once with its settings; until then getInstance() is null.
 */
public class Monitor {
    private static final String TAG = "RO.Monitor";

    /**
     * Set only by start, and read without a lock by the static getters and by the location reader,
     * which needs it set first.
     */
    private static volatile Context appContext;
    private static volatile MonitorSettings settings;
    private static volatile Monitor instance;

    private final MonitorSession session;
    private final RadioState radioState = new RadioState();
    private final LocationMonitor locationMonitor = new LocationMonitor();
    /**
     * Each entry is a two-element {name, value} array, guarded by synchronizing on the list
     * itself, not on the Monitor.
     */
    private final List<String[]> tags = new ArrayList<>();

    /**
     * The phone's last known location.
     */
    public static class RadioState {

        /**
         * The newest fix any provider holds, or null (also without the location permission).
         */
        public Location getLastLocation() {
            // Keeps the fix with the largest getTime over all providers: with fixes at 1000 and
            // 2000 the second wins, and an equal time keeps the one found first.
            Location last = null;
            try {
                LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : lm.getAllProviders()) {
                    Location loc = lm.getLastKnownLocation(provider);
                    if (loc != null && (last == null || loc.getTime() > last.getTime())) {
                        last = loc;
                    }
                }
            } catch (SecurityException e) {
                // A provider refusing access discards any fixes already collected.
                return null;
            }
            return last;
        }
    }

    /**
     * Keeps the server tasks that were activated.
     */
    public static class LocationMonitor {
        private final List<TaskConfig> tasks = new ArrayList<>();

        public synchronized void addTask(TaskConfig task) {
            tasks.add(task);
        }

        public synchronized List<TaskConfig> getTasks() {
            // Returns a copy, so callers can iterate while other threads keep adding tasks.
            return new ArrayList<>(tasks);
        }
    }

    private Monitor(Context context, MonitorSettings settings) {
        session = new MonitorSession(context, settings);
    }

    /**
     * Starts the SDK with these settings; the session resumes a stored auto-test campaign.
     */
    public static synchronized void start(Context context, MonitorSettings monitorSettings) {
        // A second start is ignored, so the first settings and context stay in place.
        if (instance != null) {
            return;
        }
        // Stores the application context, not the one passed in.
        appContext = context.getApplicationContext();
        settings = monitorSettings;
        Monitor monitor = new Monitor(appContext, monitorSettings);
        // Published before startDefault runs, so code reached from it already finds the monitor
        // through getInstance and getSession.
        instance = monitor;
        monitor.session.getAutoTestManager().startDefault();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Monitor getInstance() {
        return instance;
    }

    public static MonitorSession getSession() {
        // Read once into a local, so the check and the use see the same value.
        Monitor monitor = instance;
        return monitor != null ? monitor.session : null;
    }

    public static boolean isRunning() {
        return instance != null;
    }

    public static MonitorSettings getSettings() {
        return settings;
    }

    public static void logException(Throwable t) {
        SdkLog.logException(TAG, t);
    }

    /**
     * Logs the throwable and keeps it for the next report.
     */
    public static void reportThrowable(Throwable t) {
        Log.e(TAG, "reported", t);
        // Before start nothing is kept, and the throwable is only logged.
        Monitor monitor = instance;
        if (monitor != null) {
            monitor.storeTag("EXC", String.valueOf(t));
        }
    }

    /**
     * The call-usage counters the session stores.
     */
    public NetUsage[] getSnapshots() {
        // Reads the session's package-private store directly.
        return session.snapshotStore.getUsages();
    }

    public void storeTag(String name, String value) {
        synchronized (tags) {
            tags.add(new String[]{name, value});
        }
    }

    /**
     * Appends the stored tags as name{value} and forgets them.
     */
    public void appendTags(StringBuilder out) {
        // Writes the pairs in insertion order, e.g. EXC{x}A{b}, and clears under the same lock, so
        // a pair added meanwhile is neither lost nor written twice.
        synchronized (tags) {
            for (String[] tag : tags) {
                out.append(tag[0]).append('{').append(tag[1]).append('}');
            }
            tags.clear();
        }
    }

    public RadioState getRadioState() {
        return radioState;
    }

    public LocationMonitor getLocationMonitor() {
        return locationMonitor;
    }
}
