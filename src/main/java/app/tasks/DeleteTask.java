/*
 * Reads a delete instruction from task JSON: the type, name and id of the target, a start and end
 * time, and a state. Absent strings become empty and absent times become 0.
 */
package app.tasks;

import app.calls.log.Monitor;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTask extends TaskConfig {
    public String deleteType;
    public String deleteName;
    public String deleteId;
    public long deleteStart;
    public long deleteEnd;
    public int deleteState;

    public DeleteTask(JSONObject json) {
        super(json);
        try {
            deleteType = json.has("type_del") ? json.getString("type_del") : "";
            deleteName = json.has("name_del") ? json.getString("name_del") : "";
            deleteId = json.has("id_del") ? json.getString("id_del") : "";
            deleteStart = json.has("start_long_del") ? json.getLong("start_long_del") : 0;
            deleteEnd = json.has("end_long_del") ? json.getLong("end_long_del") : 0;
            // -1 marks an absent state. A JSONException stops parsing, so later fields keep their
            // Java defaults, for example null strings and a state of 0.
            deleteState = json.has("state_del") ? json.getInt("state_del") : -1;
        } catch (JSONException e) {
            Monitor.logException(e);
        }
    }
}
