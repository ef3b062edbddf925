/*
 * Holds one task's settings, parsed from JSON at construction: the transmit interval, start and
 * end times, radio type, name and id, an optional time rule and notification action, and an
 * optional area given by a center and radii. A task starts with state 0, which is inactive.
 * activate sets state 1 and adds the task to the location monitor; subclasses add their own fields
 * and activation work.
 */
package app.tasks;

import app.calls.log.Monitor;

import org.json.JSONObject;

public class TaskConfig {
    public int  txIntervalMs;
    public boolean hasTxInterval;
    public long start;
    public long end;
    String radioType;
    public String name;
    public String id;
    public boolean hasTaskRule;
    public boolean hasTaskAction;
    public NotificationAction taskAction;
    public TimeRule taskRule;
    boolean hasArea;
    public String actionName;
    double centerLat;
    double centerLon;
    double radiusLat;
    double radiusLon;
    JSONObject json;
    private int state;

    public TaskConfig(JSONObject json) {
        this.json = json;
        parseConfig();
    }

    private void parseConfig() {
        try {
            hasTxInterval = json.has("tx_interval_min");
            txIntervalMs = hasTxInterval ? json.getInt("tx_interval_min") : 0;
            // Converts minutes to milliseconds with int arithmetic; for example, 5 gives 300000.
            // Values above 35791 minutes exceed the int range and wrap.
            txIntervalMs = (txIntervalMs * 60 * 1000);
            start = json.has("start_long") ? json.getLong("start_long") : 0;
            long duration = json.has("dur_min") ? json.getLong("dur_min") : 0;
            // Duration uses long arithmetic, so for example start 1000 and 2 minutes give end
            // 121000. Without "dur_min", end equals start.
            duration = duration * 60 * 1000;
            end = start + duration;
            radioType = json.has("rattype") ? json.getString("rattype") : "";
            name = json.has("name") ? json.getString("name") : "";
            actionName = json.has("type") ? json.getString("type") : "";
            id = json.has("id") ? json.getString("id") : "";
            // The assignment inside the condition records whether the key exists, and the rule is
            // parsed only when it does; otherwise taskRule stays null. The same pattern applies to
            // the action below.
            if (hasTaskRule = json.has("task_rule")) {
                taskRule = new TimeRule(json.getJSONObject("task_rule"));
            }
            if (hasTaskAction = json.has("task_action")) {
                taskAction = new NotificationAction(json.getJSONObject("task_action"));
            }
            // The area counts only when all four keys are present. Even then, optDouble
            // substitutes -1 for any value that is not a number.
            hasArea = json.has("center_lat") &&
                    json.has("center_lon") &&
                    json.has("radius_lat") &&
                    json.has("radius_lon");
            if (hasArea) {
                double unset = -1;
                centerLat = json.optDouble("center_lat", unset);
                centerLon = json.optDouble("center_lon", unset);
                radiusLat = json.optDouble("radius_lat", unset);
                radiusLon = json.optDouble("radius_lon", unset);
            }
        } catch (Exception e) {
            // Any exception ends parsing and is logged, leaving later fields at their defaults.
            // This includes a JSONException from a nested rule or action, and the failure of the
            // first lookup when json is null, as it is for DefaultTask.
            Monitor.logException(e);
        }
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public boolean isActive() {
        // Only state 1 counts as active; setState accepts any value.
        return state == 1;
    }

    public void activate() {
        // The state is set before registration with the location monitor; subclasses such as
        // AutoConfigTask call this first.
        state = 1;
        Monitor.getInstance().getLocationMonitor().addTask(this);
    }
}
