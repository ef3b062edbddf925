/*
 * Exposes the system Wi-Fi manager through WifiApi. The manager is fetched from the application
 * context on first use and cached. Connection info, scan results and configured networks are
 * returned only while Monitor.isRunning() is true; otherwise they come back as null or an empty
 * list. State, DHCP and enabled queries need only the manager. The access-point check works by
 * reflection, behind a static flag that every instance shares and that switches off after the
 * first failure.
 */
package app.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import app.device.AppSettings;
import app.calls.log.Monitor;
import app.services.api.WifiApi;
import app.util.SdkLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

@SuppressLint("MissingPermission")
public class WifiProvider implements WifiApi {
    private Context context;
    private WifiManager wifiManager;

    WifiProvider(Context context) {
        this.context = context;
    }

    /**
     * Looks the service up once and caches it, so later calls reuse the same manager. If the
     * lookup yields null, nothing is cached and the next call tries again.
     */
    private WifiManager getWifiManager() {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    @Override
    public WifiInfo getConnectionInfo() {
        // Both checks must pass. A stopped monitor gives null here, not an empty object, so
        // callers must check for null.
        if (getWifiManager() != null && Monitor.isRunning()) {
            return wifiManager.getConnectionInfo();
        }
        return null;
    }

    @Override
    public List<ScanResult> getScanResults() {
        // Returns an immutable empty list, never null, when the manager is missing or the monitor
        // is stopped.
        if (getWifiManager() != null && Monitor.isRunning()) {
            return wifiManager.getScanResults();
        }
        return Collections.emptyList();
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        if (getWifiManager() != null && Monitor.isRunning()) {
            return wifiManager.getConfiguredNetworks();
        }
        return Collections.emptyList();
    }

    @Override
    public int getWifiState() {
        // Reports WIFI_STATE_UNKNOWN when no manager can be obtained.
        return getWifiManager() != null ? wifiManager.getWifiState() : WifiManager.WIFI_STATE_UNKNOWN;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        return getWifiManager() != null ? wifiManager.getDhcpInfo() : null;
    }

    @Override
    public boolean isWifiEnabled() {
        return getWifiManager() != null && wifiManager.isWifiEnabled();
    }

    @Override
    public boolean isWifiApEnabled() {
        // Reflection is tried only while the shared flag is still true and the API level is O or
        // lower. After one failure, every later call goes straight to returning false.
        if (getWifiManager() != null && wifiApSupported && Device.getApiLevel() <= Build.VERSION_CODES.O) {
            try {
                // getDeclaredMethod finds only methods declared on the runtime class itself, so a
                // missing declaration there ends up in the catch.
                Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
                method.setAccessible(true);
                Boolean enabled = (Boolean) method.invoke(wifiManager);
                String apEnabled = enabled.toString();
                SdkLog.debug(AppSettings.class, "Method - isWifiApEnabled: " + apEnabled);
                return enabled;
            } catch (Exception ex) {
                // Cleared on any exception, so no later call on any instance repeats the lookup.
                wifiApSupported = false;
                SdkLog.debug(AppSettings.class, ">> Method - isWifiApEnabled is not existing <<");
            }
        }

        // Also reached when reflection was skipped or failed, not only when the access point is
        // really off.
        SdkLog.debug(AppSettings.class, "Wifi AP is not enabled.");
        return false;
    }

    /**
     * Static, so one failure disables the check for every WifiProvider in the process.
     */
    private static boolean wifiApSupported = true;
}
