package app.calls.log;

import android.app.AlarmManager;
import android.content.Context;

import app.TestSdk;
import app.autotest.AutoTestController;

import com.vodafone.netperform.a_2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorStartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSdk.reset();
    }

    @Test
    public void startsFromAssetAndResumesStoredCampaign() {
        app.getSharedPreferences("ro_core_prefs", Context.MODE_PRIVATE).edit().putString("KEY_AUTOTEST_CFG",
                "{\"KEY_TASKS_AUTO_START\":1,\"tasks\":[{\"id\":5,\"type\":\"DATA_TRANSMISSION_TASK\",\"delay_sec\":600}]}").commit();
        assertTrue(a_2.d());
        assertFalse(a_2.e());
        assertNull(Monitor.getInstance());

        TestSdk.start();

        assertTrue(a_2.e());
        assertFalse(a_2.d());
        assertTrue(Monitor.isRunning());
        assertSame(app, Monitor.getAppContext());
        assertEquals(2019102401L, Monitor.getSettings().getConfigId());
        assertEquals(2, Monitor.getSettings().getStConfig().getUlStreams());
        assertEquals("[e:STARTED]", TestSdk.heard.toString());
        assertEquals(AutoTestController.AutoTestState.ONGOING, Monitor.getSession().getAutoTestManager().getState());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void failuresThrowAndLeaveTheSdkStopped() {
        try {
            a_2.i(TestSdk.listener());
            fail("started without settings");
        } catch (IllegalStateException expected) {
        }
        try {
            new a_2(app, "missing.cfg").c();
            fail("read a missing asset");
        } catch (IllegalStateException expected) {
        }
        assertTrue(a_2.d());
        assertFalse(Monitor.isRunning());
        assertTrue(TestSdk.heard.isEmpty());
    }
}
