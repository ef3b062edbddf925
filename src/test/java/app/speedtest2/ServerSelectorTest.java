/*
 * Checks which speed-test server is chosen from the configured URL list: first by the network
 * operator, then by the SIM operator, then by the default entry. select sets both operator codes
 * on the shadow telephony manager before building a fresh selector, so each call sees only its own
 * codes.
 */
package app.speedtest2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.calls.log.Monitor;
import app.TestSdk;
import app.speedtest.SpeedTestConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ServerSelectorTest {
    private final SpeedTestConfig config = new SpeedTestConfig();
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        TestSdk.start();
        telephony = shadowOf((TelephonyManager) Monitor.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
        // Mexico 334, Germany 262 to 263, default under key 0
        config.setUrls(new String[]{"334334;http://mx[SERVER_IDX].test;3;mx", "262263;http://de.test;0;de", "0;http://default.test;0;def"});
    }

    private ServerSelector select(String network, String sim) {
        telephony.setNetworkOperator(network);
        telephony.setSimOperator(sim);
        ServerSelector selector = new ServerSelector(config);
        selector.selectServers();
        return selector;
    }

    @Test
    public void picksByNetworkThenSimThenDefault() {
        // The network's 334 wins over the German SIM's 262.
        ServerSelector mexico = select("334020", "262010");
        assertEquals("mx", mexico.getSelectedServer().getTag());
        assertTrue(mexico.getSelectedDownlink().getUrl(), mexico.getSelectedDownlink().getUrl().matches("http://mx[123]\\.test"));
        // The uplink and downlink use the same resolved URL.
        assertEquals(mexico.getSelectedDownlink().getUrl(), mexico.getSelectedUplink().getUrl());

        // With no network operator, the SIM's 263 falls in the German range of 262 to 263.
        assertEquals("http://de.test", select("", "263002").getSelectedUplink().getUrl());
        // 310 matches no range, so the entry under key 0 is used.
        assertEquals("http://default.test", select("310260", "310260").getSelectedDownlink().getUrl());
    }
}
