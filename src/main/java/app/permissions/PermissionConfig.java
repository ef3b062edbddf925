package app.permissions;

import org.json.JSONObject;

/**
 * What the SDK's settings allow it to collect (the core.permissions section, flags as 1/0).
 */
public class PermissionConfig {
    private boolean ssidAllowed = false;

    public void loadJson(JSONObject json) {
        if (json.has("ssid")) {
            ssidAllowed = json.optInt("ssid", 0) == 1;
        }
    }

    public boolean isSsidAllowed() {
        return ssidAllowed;
    }
}
