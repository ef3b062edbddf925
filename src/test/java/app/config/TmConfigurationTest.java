/*
 * Checks MonitorSettings.load on JSON objects: known top-level keys, the nested speed-test section
 * and the permissions object all fill their getters. load answers false for an unknown key, a
 * mistyped value, a bad reset-keys entry or an empty object, while the valid keys beside them
 * still apply. It also checks that SpeedTestConfig survives a toJson and applyJson round trip and
 * that copy is independent.
 */
package app.config;

import app.calls.log.MonitorSettings;
import app.speedtest.SpeedTestConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TmConfigurationTest {

    @Test
    public void jsonFillsSettingsAndSpeedTestSection() throws Exception {
        MonitorSettings settings = new MonitorSettings();
        // The speed-test section is its own object, nested under core.st.config.
        JSONObject st = new JSONObject().put("core.st.dl.streams", 4).put("tm.core.st.flag.dl", 1)
                .put("core.st.urls", new JSONArray().put("334;mx;1;"));
        assertTrue(settings.load(new JSONObject()
                .put("core.config.id", 42).put("core.flag.tmplus", 1).put("core.locations.crit.dist", 2.5)
                .put("core.wifi.ssid.filter", new JSONArray().put("a").put("b")).put("header.name", "x")
                .put("core.st.config", st).put("core.permissions", new JSONObject().put("ssid", 1))));

        assertEquals(42L, settings.getConfigId());
        assertTrue(settings.isTmPlus());
        assertEquals(2.5, settings.getCritDist(), 0);
        assertArrayEquals(new String[]{"a", "b"}, settings.getWifiSsidFilter());
        assertEquals(4, settings.getStConfig().getDlStreams());
        assertTrue(settings.getStConfig().isDlFlag());
        assertArrayEquals(new String[]{"334;mx;1;"}, settings.getStConfig().getUrls());
        assertTrue(settings.getPermissions().isSsidAllowed());
    }

    @Test
    public void badKeysAnswerFalseWhileOthersApply() throws Exception {
        MonitorSettings settings = new MonitorSettings();
        // The unknown key makes load answer false, yet core.app.ver in the same object is still
        // applied.
        assertFalse(settings.load(new JSONObject().put("core.unknown", 1).put("core.app.ver", "7.1")));
        assertEquals("7.1", settings.getAppVersion());
        // "many" is no number, so locationsMax keeps 300, while core.db.name beside it is applied.
        assertFalse(settings.load(new JSONObject().put("core.locations.max", "many").put("core.db.name", "x.db")));
        assertEquals(300, settings.getLocationsMax());
        assertEquals("x.db", settings.getDbName());
        assertFalse(settings.load(new JSONObject().put("core.reset.prefs.keys", "KEY_SEVERITY")));
        assertTrue(settings.getResetPrefsEntries().isEmpty());
        assertFalse(settings.load(new JSONObject()));
    }

    @Test
    public void speedTestSettingsSurviveTheirJson() {
        SpeedTestConfig config = new SpeedTestConfig();
        config.setJsEnabled(true);
        config.setStoreToDb(false);
        config.setWebPages(new String[]{"p1"});
        config.setAutoUlEval(7L);

        SpeedTestConfig back = new SpeedTestConfig();
        // Each value set above differs from a fresh config's, so reading it back shows it passed
        // through the JSON.
        back.applyJson(config.toJson());
        assertTrue(back.isJsEnabled());
        assertFalse(back.isStoreToDb());
        assertArrayEquals(new String[]{"p1"}, back.getWebPages());
        assertEquals(7L, back.getAutoUlEval());

        SpeedTestConfig copy = back.copy();
        copy.setDlStreams(9);
        // Changing the copy's stream count leaves the source at 2, while the copied web pages
        // match.
        assertEquals(2, back.getDlStreams());
        assertArrayEquals(new String[]{"p1"}, copy.getWebPages());
    }
}
