/*
 * Checks vendor lookup by MAC prefix in the shared registry, and that known and added prefixes are
 * written to preferences.
 */
package app.speedtest2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.TestSdk;
import app.prefs.AppPrefs;
import app.speedtest2.MacVendorRegistry.RouterVendor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacVendorRegistryTest {

    @Test
    public void namesKnownPrefixesAndKeepsAddedOnes() {
        TestSdk.start();
        MacVendorRegistry registry = MacVendorRegistry.getInstance();
        assertEquals(RouterVendor.FRITZBOX, registry.getVendor("00:04:0E:12:34:56"));
        // Surrounding spaces are ignored, while the dash-separated form of a known prefix is not
        // recognised.
        assertEquals(RouterVendor.EASYBOX, registry.getVendor(" 00:23:08:AA:BB:CC "));
        assertEquals(RouterVendor.UNKNOWN, registry.getVendor("12:34:56:78:9A:BC"));
        assertEquals(RouterVendor.UNKNOWN, registry.getVendor("00-04-0E-12-34-56"));

        // Adding one full address registers its first three bytes, so another address with the
        // same prefix now matches. Prefs store the prefix padded with zeros and ended by #.
        registry.addVendor("12:34:56:00:00:01", RouterVendor.EASYBOX);
        assertEquals(RouterVendor.EASYBOX, registry.getVendor("12:34:56:78:9A:BC"));
        assertTrue(AppPrefs.getOuiEasybox().contains("123456000000#"));
        assertTrue(AppPrefs.getOuiFritzbox().contains("00040E000000#"));
    }
}
