/*
 * Checks the SDK start made by the application's onCreate. A Mexican SIM starts it with its
 * configuration and resumes a stored campaign, while a German SIM leaves it stopped. A later start
 * of the usage notification service must not start the SDK again. Each test resets the SDK first,
 * so onCreate always runs from a stopped state.
 */
package draletro.neodata;

import android.app.AlarmManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import app.TestSdk;
import app.autotest.AutoTestController;
import app.calls.log.Monitor;

import com.vodafone.netperform.a_2;

import draletro.neodata.services.UsageNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    /**
     * The test application is the app's own App class, so onCreate runs its real start path.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSdk.reset();
    }

    private void simCountry(String iso) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    @Test
    public void mexicanSimStartsTheSdkFromItsAssetOnce() {
        // Stores a campaign with auto start set and one data transmission task delayed by 600
        // seconds.
        app.getSharedPreferences("ro_core_prefs", Context.MODE_PRIVATE).edit().putString("KEY_AUTOTEST_CFG",
                "{\"KEY_TASKS_AUTO_START\":1,\"tasks\":[{\"id\":5,\"type\":\"DATA_TRANSMISSION_TASK\",\"delay_sec\":600}]}").commit();
        simCountry("mx");
        app.onCreate();

        assertTrue(a_2.e());
        assertSame(app, Monitor.getAppContext());
        // The settings carry this config id once the start has loaded its configuration.
        assertEquals(2019102401L, Monitor.getSettings().getConfigId());
        // the stored campaign resumed: its task waits for its alarm
        assertEquals(AutoTestController.AutoTestState.ONGOING, Monitor.getSession().getAutoTestManager().getState());
        // Exactly one alarm is scheduled, for the delayed task.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        Monitor started = Monitor.getInstance();

        Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);
        // Starting the service afterwards keeps the same Monitor instance instead of building a
        // new one.
        assertSame(started, Monitor.getInstance());
    }

    @Test
    public void otherSimStartsNothing() {
        simCountry("de");
        app.onCreate();
        Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);

        assertFalse(a_2.e());
        assertTrue(a_2.d());
        // No Monitor is created for a German SIM, even after the service starts.
        assertNull(Monitor.getInstance());
    }
}
