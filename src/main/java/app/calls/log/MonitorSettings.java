package app.calls.log;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Process;

import app.config.TmConfiguration;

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
     * The SSID needs the settings' permission and the fine location permission, which Android 10
     * asks for it (and which covers what older versions ask).
     */
    public boolean canReadSsid() {
        return getPermissions().isSsidAllowed() && Monitor.getAppContext().checkPermission(
                Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
