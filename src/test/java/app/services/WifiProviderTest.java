/*
 * Checks that the Wi-Fi wrapper reports nothing until the SDK is started, and that a connection's
 * SSID is shown only when fine location is granted and the server settings allow it. Each test
 * begins from a reset SDK and a shadow Wi-Fi manager that is enabled, joined to a network called
 * "home" and holding one scan result. The second test then changes the permission and the settings
 * step by step on the same running SDK.
 */
package app.services;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.TestSdk;
import app.calls.log.Monitor;
import app.speedtest2.ConnectionInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSdk.reset();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(Collections.singletonList(new ScanResult()));
        wifi.setWifiEnabled(true);
    }

    @Test
    public void answersOnlyWhileTheSdkRuns() {
        // Built directly, before TestSdk.start, so it sees a stopped SDK: it hides connection,
        // scan and configured-network data but still reports Wi-Fi as enabled.
        WifiProvider stopped = new WifiProvider(app);
        assertNull(stopped.getConnectionInfo());
        assertTrue(stopped.getScanResults().isEmpty());
        assertTrue(stopped.getConfiguredNetworks().isEmpty());
        assertTrue(stopped.isWifiEnabled());

        TestSdk.start();
        WifiProvider running = Device.getWifi();
        assertEquals(WifiManager.WIFI_STATE_ENABLED, running.getWifiState());
        // Uses contains rather than equals, since the platform may return the SSID wrapped in
        // quotes.
        assertTrue(running.getConnectionInfo().getSSID().contains("home"));
        assertEquals(1, running.getScanResults().size());
    }

    @Test
    public void ssidOnlyWhereTheSettingsAndThePermissionAllow() throws Exception {
        TestSdk.start();
        // Without ACCESS_FINE_LOCATION granted, the SSID comes back empty.
        assertEquals("", ConnectionInfo.create(true).getSsid());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(ConnectionInfo.create(true).getSsid().contains("home"));

        // A settings value of 0 for ssid turns the SSID off again, although the permission is
        // still granted.
        Monitor.getSettings().getPermissions().loadJson(new JSONObject().put("ssid", 0));
        assertEquals("", ConnectionInfo.create(true).getSsid());
    }
}
