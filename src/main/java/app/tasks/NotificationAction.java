/*
 * Parses notification settings from JSON: ticker, title, summary and content text, a tone flag and
 * an optional click action. Absent text keys become empty strings, and a JSONException reaches the
 * caller.
 */
package app.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAction extends TaskBase {
    public ClickAction action;
    public String ticker;
    public String title;
    public String summary;
    public String content;
    public boolean tone;

    NotificationAction(JSONObject json) throws JSONException {
        super(json);
        ticker = json.has("notif_ticker_text") ? json.getString("notif_ticker_text") : "";
        title = json.has("notif_title") ? json.getString("notif_title") : "";
        summary = json.has("notif_summary") ? json.getString("notif_summary") : "";
        content = json.has("content") ? json.getString("content") : "";
        String url = json.has("url") ? json.getString("url") : "";
        // Only an integer value of exactly 1 sets tone; 0, 2 or an absent key leave it false.
        tone = json.has("notif_tone") && (json.getInt("notif_tone") == 1);
        // action stays null when "notif_action" is absent, so users must check for null.
        action = json.has("notif_action") ? new ClickAction(json.getJSONObject("notif_action")) : null;
    }
}
