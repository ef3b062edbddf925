/*
 * Starts the SDK afresh before each test. The tests check that AppPrefs, PushPrefs and PrefsEditor
 * read back what was written to the SDK's preference file. They also cover making and keeping the
 * random ids, and how loadPerfStats counts device restarts from the stored elapsed realtime.
 */
package app.prefs;

import android.content.Context;
import android.os.SystemClock;

import app.TestSdk;
import app.calls.log.PerfStats;
import app.telephony.OperatorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Before
    public void setUp() {
        TestSdk.start();
    }

    @Test
    public void writtenValuesReadBackFromTheSdkFile() {
        // On a fresh start the opt-in is unset (null) and the operator code is 0.
        assertNull(AppPrefs.getOptInOut());
        assertEquals(0, AppPrefs.getSimOperatorInfo().getCode());

        AppPrefs.setSeverity(3);
        AppPrefs.setOptInOut(0);
        AppPrefs.setSimOperatorInfo(new OperatorInfo("33420", "Telcel"));
        AppPrefs.setLimitsVoice("100");
        PushPrefs.setUaChannelId("ch");
        PrefsEditor editor = new PrefsEditor();
        editor.putLong("KEY_LAST_ST_DL", 12L);
        // A null key is dropped without stopping apply; the long put before it is still saved.
        editor.putString(null, "dropped");
        editor.apply();

        assertEquals(3, AppPrefs.getSeverity());
        assertEquals(Boolean.FALSE, AppPrefs.getOptInOut());
        assertEquals(334, AppPrefs.getSimOperatorInfo().getCode());
        assertEquals("Telcel", AppPrefs.getSimOperatorInfo().getName());
        assertEquals("100", AppPrefs.getLimitsVoice());
        assertEquals("ch", PushPrefs.getUaChannelId());
        assertEquals(12L, AppPrefs.getLastStDl());
        // Reads the raw file to show the severity lands under KEY_SEVERITY in ro_core_prefs.
        assertEquals(3, RuntimeEnvironment.getApplication()
                .getSharedPreferences("ro_core_prefs", Context.MODE_PRIVATE).getInt("KEY_SEVERITY", 0));
    }

    @Test
    public void randomIdsAreMadeOnceAndKept() {
        String id1 = AppPrefs.getRandomId1();
        // Sixteen lowercase hex digits, and the same value on the next call. The second id differs
        // and, parsed as unsigned hex, equals getRandomIdAsLong.
        assertTrue(id1.matches("[0-9a-f]{16}"));
        assertEquals(id1, AppPrefs.getRandomId1());
        String id2 = AppPrefs.getRandomId2();
        assertNotEquals(id1, id2);
        assertEquals(Long.parseUnsignedLong(id2, 16), (long) AppPrefs.getRandomIdAsLong());

        AppPrefs.resetRandomIds();
        assertNotEquals(id1, AppPrefs.getRandomId1());
    }

    @Test
    public void loadPerfStatsNoticesADeviceRestart() {
        // The first load counts no restart, stores the current elapsed realtime and sets a
        // positive load time.
        PerfStats first = AppPrefs.loadPerfStats();
        assertEquals(0, first.getDeviceRestarts());
        assertEquals(SystemClock.elapsedRealtime(), first.getLastElapsedRealtime());
        assertTrue(first.getLastLoadTime() > 0);

        assertEquals(0, AppPrefs.loadPerfStats().getDeviceRestarts());

        // Saving an elapsed realtime one hour ahead of the clock makes the next load see the clock
        // go back, so it counts one restart. A further load keeps the count at 1.
        first.setLastElapsedRealtime(SystemClock.elapsedRealtime() + 3600000L);
        AppPrefs.saveTrafficStats(null, first);
        PerfStats restarted = AppPrefs.loadPerfStats();
        assertEquals(1, restarted.getDeviceRestarts());
        assertEquals(1, AppPrefs.loadPerfStats().getDeviceRestarts());
    }
}
