package app.autotest;

import app.calls.log.Monitor;
import app.geo.GeoUtils;
import app.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An auto-test campaign: its tasks, how they run, when and where. It is kept as JSON (the server's
 * "auto_cfg" object together with the task keys) under AppPrefs KEY_AUTOTEST_CFG while it runs.
 */
public class AutoTestConfig {

    List<AutoTestTask> tasks = new ArrayList<AutoTestTask>();
    boolean sequential;
    boolean autostart;
    boolean keepAwake;
    boolean debug;
    long version;
    long id = -1;
    GeoUtils.GeoFix fence;
    long periodStart = -1;
    private long periodDuration = -1;
    private JSONObject json = new JSONObject();

    /**
     * The campaign stored under KEY_AUTOTEST_CFG; not valid when nothing is stored.
     */
    public AutoTestConfig() {
        String stored = AppPrefs.getAutotestCfg();
        if (stored != null && stored.length() > 0) {
            try {
                new Builder(new JSONObject(stored)).fill(this);
            } catch (JSONException e) {
                Monitor.logException(e);
            }
        }
    }

    private AutoTestConfig(Builder builder) throws JSONException {
        builder.fill(this);
    }

    public long getPeriodEnd() {
        return periodStart + periodDuration;
    }

    public boolean requiresLocation() {
        return fence != null;
    }

    /**
     * The longest task delay: a running campaign starts or stops a task at least this often.
     */
    public long getTimeout() {
        long timeout = 0;
        for (AutoTestTask task : tasks) {
            timeout = Math.max(timeout, task.delay);
        }
        return timeout;
    }

    /**
     * Readies the tasks for a new start and stores the campaign, so it is resumed after a restart
     * until stopSession clears it.
     */
    void prepare() {
        reset();
        try {
            json.put(Builder.KEY_AUTO_START, autostart ? 1 : 0);
        } catch (JSONException e) {
            Monitor.logException(e);
        }
        AppPrefs.setAutotestCfg(json.toString());
    }

    void reset() {
        for (AutoTestTask task : tasks) {
            task.release();
        }
    }

    /**
     * id;version;period start;period end;sequential;type:id:delay of each task, comma separated.
     */
    String toConfigLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(id).append(";").append(version).append(";").append(periodStart).append(";")
                .append(getPeriodEnd()).append(";").append(sequential ? 1 : 0).append(";");
        for (int i = 0; i < tasks.size(); i++) {
            AutoTestTask task = tasks.get(i);
            sb.append(i > 0 ? "," : "").append(task.type).append(":").append(task.id).append(":").append(task.delay);
        }
        return sb.toString();
    }

    public boolean isValid() {
        return !tasks.isEmpty();
    }

    /**
     * Reads an "auto_cfg" object: {"version", "sequential", "keep_awake", "debug", "tasks": [{"id",
     * "type" (a TaskType name), "delay_sec", "dur_sec", "wakelock"}]}. The setters take the task
     * keys around it; each is kept in the JSON under the server's key, so the stored form reads
     * back the same. -1 marks a value that is not set.
     */
    public static class Builder {
        static final String KEY_AUTO_START = "KEY_TASKS_AUTO_START";

        private final JSONObject json;

        public Builder(JSONObject autoCfg) {
            this.json = autoCfg;
        }

        private Builder set(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                Monitor.logException(e);
            }
            return this;
        }

        public Builder setId(long id) {
            return set("id", id);
        }

        public Builder setStartTime(long startTime) {
            return set("start_long", startTime);
        }

        public Builder setDurationMin(long durationMin) {
            return set("dur_min", durationMin);
        }

        public Builder setCenterLat(double lat) {
            return set("center_lat", lat);
        }

        public Builder setCenterLon(double lon) {
            return set("center_lon", lon);
        }

        public Builder setRadiusLat(double radius) {
            return set("radius_lat", radius);
        }

        public Builder setRadiusLon(double radius) {
            return set("radius_lon", radius);
        }

        public Builder setAutoStart(boolean autoStart) {
            return set(KEY_AUTO_START, autoStart ? 1 : 0);
        }

        public AutoTestConfig build() throws JSONException {
            return new AutoTestConfig(this);
        }

        private void fill(AutoTestConfig config) throws JSONException {
            config.json = json;
            config.id = json.optLong("id", -1);
            config.version = json.optLong("version", 0);
            config.sequential = json.optInt("sequential", 0) != 0;
            config.keepAwake = json.optInt("keep_awake", 0) != 0;
            config.debug = json.optInt("debug", 0) != 0;
            config.autostart = json.optInt(KEY_AUTO_START, 0) != 0;
            config.periodStart = json.optLong("start_long", -1);
            config.periodDuration = json.optLong("dur_min", -1) * 60 * 1000;

            double centerLat = json.optDouble("center_lat", -1);
            double centerLon = json.optDouble("center_lon", -1);
            double radiusLat = json.optDouble("radius_lat", -1);
            double radiusLon = json.optDouble("radius_lon", -1);
            if (centerLat != -1 && centerLon != -1 && radiusLat != -1 && radiusLon != -1) {
                config.fence = new GeoUtils.GeoFix(centerLat, centerLon, radiusLat, radiusLon);
            }

            config.tasks.clear();
            JSONArray tasks = json.optJSONArray("tasks");
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                config.tasks.add(new AutoTestTask(task.optLong("id", i),
                        TaskType.fromName(task.optString("type")),
                        task.optLong("delay_sec", 0) * 1000,
                        task.optLong("dur_sec", 0) * 1000,
                        task.optInt("wakelock", 0) != 0));
            }
        }
    }
}
