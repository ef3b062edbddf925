/*
 * Declares the Wi-Fi queries that WifiProvider implements: connection, scan and configured-network
 * data, adapter state, DHCP info, and whether Wi-Fi or the access point is enabled.
 */
package app.services.api;

import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;

public interface WifiApi {
    WifiInfo getConnectionInfo();

    List<ScanResult> getScanResults();

    List<WifiConfiguration> getConfiguredNetworks();

    int getWifiState();

    DhcpInfo getDhcpInfo();

    boolean isWifiEnabled();

    boolean isWifiApEnabled();
}
