/*
 * Adds an automated-test configuration to a task. It is built from the nested "auto_cfg" object,
 * overlaid with the task's id, start, duration and area values, and published to the session's
 * auto-test manager when the task is activated.
 */
package app.tasks;

import app.autotest.AutoTestConfig;
import app.calls.log.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

class AutoConfigTask extends TaskConfig {
    AutoTestConfig autoTestConfig;

    AutoConfigTask(JSONObject json) {
        super(json);
        try {
            AutoTestConfig.Builder builder = null;
            // Without "auto_cfg" no builder is made and autoTestConfig stays null, so activate
            // does only the base work.
            if (json.has("auto_cfg")) {
                builder = new AutoTestConfig.Builder(json.getJSONObject("auto_cfg"));
            }
            if (builder != null) {
                // Absent numeric fields become -1. For example, a task without "dur_min" builds a
                // config whose duration is -1.
                long unset = -1;
                builder.setId(json.optLong("id", unset));
                builder.setStartTime(json.optLong("start_long", unset));
                builder.setDurationMin(json.optLong("dur_min", unset));
                builder.setCenterLat(json.optDouble("center_lat", -1));
                builder.setCenterLon(json.optDouble("center_lon", -1));
                builder.setRadiusLat(json.optDouble("radius_lat", -1));
                builder.setRadiusLon(json.optDouble("radius_lon", -1));
                // optInt gives 0 for an absent key, so auto-start stays off unless the value is
                // non-zero.
                builder.setAutoStart(json.optInt("KEY_TASKS_AUTO_START") != 0);
                autoTestConfig = builder.build();
            }
        } catch (JSONException e) {
            // A JSONException is logged rather than thrown, which leaves autoTestConfig null.
            Monitor.logException(e);
        }
    }

    /**
     * A task with a campaign hands it on as it is activated; only a newer version starts.
     */
    @Override
    public void activate() {
        // Base activation runs first, so the task is marked active and added to the location
        // monitor before the config is published.
        super.activate();
        if (autoTestConfig != null) {
            Monitor.getSession().getAutoTestManager().publishConfig(autoTestConfig);
        }
    }
}
