/*
 * Builds a snapshot of the current connection, with type 1 for Wi-Fi and 0 otherwise, and leaves
 * -1 in any numeric field that the chosen path does not fill.
 */
package app.speedtest2;

import android.net.wifi.WifiInfo;

import app.calls.log.Monitor;
import app.device.AppSettings;
import app.services.Device;

public class ConnectionInfo {
    private int type = -1;
    private int signalLevel = -1;
    private String ssid = "";

    public static ConnectionInfo create(boolean isWifi) {
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.type = isWifi ? 1 : 0;
        if (isWifi) {
            // On Wi-Fi the signal level stays -1, and the SSID is read only when the monitor
            // settings allow it; otherwise it is empty.
            connectionInfo.ssid = Monitor.getSettings().canReadSsid() ? readSsid() : "";
        } else {
            connectionInfo.signalLevel = AppSettings.getSignalStrength().getLevel();
            // For mobile data the ssid field holds the network name of the data subscription, not
            // a Wi-Fi name.
            connectionInfo.ssid = AppSettings.getNetworkInfo(Device.getDataSubscriptionId()).getName();
        }
        return connectionInfo;
    }

    private static String readSsid() {
        WifiInfo info = Device.getWifi().getConnectionInfo();
        String ssid = info != null ? info.getSSID() : null;
        return ssid == null ? "" : ssid;
    }

    public int getType() {
        return this.type;
    }

    public int getSignalLevel() {
        return this.signalLevel;
    }

    public String getSsid() {
        return this.ssid;
    }
}
