package draletro.neodata;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.TestSdk;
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
        simCountry("mx");
        app.onCreate();

        assertTrue(a_2.e());
        assertSame(app, Monitor.getAppContext());
        assertEquals(2019102401L, Monitor.getSettings().getConfigId());
        assertTrue(Monitor.getSettings().getStConfig().isUlFlag());
        Monitor started = Monitor.getInstance();

        Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);
        assertSame(started, Monitor.getInstance());
    }

    @Test
    public void otherSimStartsNothing() {
        simCountry("de");
        app.onCreate();
        Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);

        assertFalse(a_2.e());
        assertTrue(a_2.d());
        assertNull(Monitor.getInstance());
    }
}
