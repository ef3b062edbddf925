/*
 * Parses a task's timing rule from JSON: an hour-of-day window, a start delay in minutes,
 * recurrence, an event count and interval, and redial call duration limits and timespan in
 * seconds. Each absent key becomes 0, and a JSONException from a present but non-numeric value
 * goes to the caller.
 */
package app.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeRule extends TaskBase {
    public int startHour;
    public int endHour;
    public int timeDelayMin;
    public int recurrency;
    public int numOfEvents;
    public int intervalSec;
    public int minCallDurSec;
    public int maxCallDurSec;
    public int callTimespanSec;

    public TimeRule(JSONObject json) throws JSONException {
        super(json);
        // Hours are stored exactly as given, with no range check, so a value such as 25 is kept
        // unchanged.
        startHour = json.has("hour_of_day_start") ? json.getInt("hour_of_day_start") : 0;
        endHour = json.has("hour_of_day_end") ? json.getInt("hour_of_day_end") : 0;
        recurrency = json.has("recurrency") ? json.getInt("recurrency") : 0;
        timeDelayMin = json.has("time_delay_min") ? json.getInt("time_delay_min") : 0;
        numOfEvents = json.has("num_of_events") ? json.getInt("num_of_events") : 0;
        intervalSec = json.has("interval_sec") ? json.getInt("interval_sec") : 0;
        minCallDurSec = json.has("redial_call_min_dur_sec") ? json.getInt("redial_call_min_dur_sec") : 0;
        maxCallDurSec = json.has("redial_call_max_dur_sec") ? json.getInt("redial_call_max_dur_sec") : 0;
        callTimespanSec = json.has("redial_call_timespan_sec") ? json.getInt("redial_call_timespan_sec") : 0;
        timeDelayMin = json.has("time_delay_min") ? json.getInt("time_delay_min") : 0;
    }
}
