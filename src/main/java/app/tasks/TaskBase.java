/*
 * Base for JSON-backed task parts; it reads the "type" string, which is empty when absent. A
 * JSONException goes to the caller.
 */
package app.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskBase {
    public String type;

    TaskBase(JSONObject json) throws JSONException {
        type = json.has("type") ? json.getString("type") : "";
    }
}
