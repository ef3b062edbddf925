package app.calls.log;

import android.Manifest;
import android.content.pm.PackageManager;

import app.config.TmConfiguration;
import app.services.Device;

import org.json.JSONObject;

/**
 * The running SDK's settings: a TmConfiguration filled from the SDK's configuration.
 */
public class MonitorSettings extends TmConfiguration {
    private int mode = 0;

    /**
     * Applies every key it can; false when a key was unknown or wrongly typed.
     */
    public boolean load(JSONObject json) {
        return parseConfig(json);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The SSID needs the settings' permission and the location permission Android asks for it.
     */
    public boolean canReadSsid() {
        String permission = Device.getApiLevel() >= 29
                ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
        return getPermissions().isSsidAllowed() && Monitor.getAppContext() != null
                && Monitor.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
