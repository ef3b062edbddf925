/*
 * Checks the refusals of the auto-test manager: no autostart, a time outside the execution period,
 * and a location outside the fence once one is known. It also checks that a task is refused at its
 * alarm after the phone has left the fence. Each test builds a fresh AutoTestRig and closes it
 * afterwards. The starts helper judges a start only by whether any alarm got armed; on a refusal
 * it checks the last task log row and that no campaign config was kept.
 */
package app.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.prefs.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CampaignRefusalTest {
    private AutoTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new AutoTestRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private static AutoTestConfig.Builder builder() throws Exception {
        // One task of type DATA_TRANSMISSION_TASK, 60 s delay and zero duration, run in parallel
        // mode; each test adds its own autostart, period or fence on top.
        return new AutoTestConfig.Builder(AutoTestRig.autoCfg(false, "DATA_TRANSMISSION_TASK", 60, 0));
    }

    /** Starts the config; whether alarms were armed, after checking the reason logged when not. */
    private static boolean starts(AutoTestConfig config, String reason) throws Exception {
        AutoTestRig.manager().startWithConfig(config);
        // Armed alarms are the only sign of a start used here.
        boolean started = !AutoTestRig.armed().isEmpty();
        if (!started) {
            List<String> csv = AutoTestRig.csv();
            // The reason is read only on a refusal, so callers that expect a start pass null. The
            // row's fields are split on ';', with column 0 holding "sar" and column 5 starting
            // with the reason.
            String[] row = csv.get(csv.size() - 1).split(";");
            assertEquals("sar", row[0]);
            assertTrue(row[5], row[5].startsWith(reason));
            assertEquals("", AppPrefs.getAutotestCfg());
        }
        return started;
    }

    @Test
    public void withoutAutostartNothingStarts() throws Exception {
        assertTrue(!starts(builder().build(), "no autostart"));
        // Nothing stored, so the SDK's default campaign is not valid either.
        assertTrue(!new AutoTestConfig().isValid());
    }

    @Test
    public void periodAndFenceApplyWhereKnown() throws Exception {
        long hour = 3600000;
        // A period that begins an hour from now cannot contain the present. The second period
        // began an hour ago and has the longer duration of 120, and it is accepted.
        assertTrue(!starts(builder().setAutoStart(true).setStartTime(System.currentTimeMillis() + hour)
                .setDurationMin(60).build(), "out of execution period"));
        assertTrue(starts(builder().setAutoStart(true).setStartTime(System.currentTimeMillis() - hour)
                .setDurationMin(120).build(), null));

        // The fence is not applied while no location is known ...
        AutoTestConfig.Builder fenced = builder().setAutoStart(true).setCenterLat(10).setCenterLon(20)
                .setRadiusLat(0.5).setRadiusLon(0.5);
        assertTrue(starts(fenced.build(), null));

        // ... but is once the phone knows where it is.
        Application app = RuntimeEnvironment.getApplication();
        // Without these permissions the last known location set below could not be read, and the
        // fence would stay unapplied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // The fence is 10±0.5 by 20±0.5, so latitude 10.4 is inside but longitude 21 is outside,
        // and the start is refused.
        location.setLatitude(10.4);
        location.setLongitude(21);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        assertTrue(!starts(fenced.build(), "location fail"));
        // Longitude 20.4 lies within 20±0.5, so the same fence now lets the campaign start.
        location.setLongitude(20.4);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Built once and kept, so the alarm fired below belongs to this campaign's task.
        AutoTestConfig inside = fenced.build();
        assertTrue(starts(inside, null));

        // At its alarm the task is refused once the phone has left the fence, logged as itself.
        location.setLongitude(21);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        AutoTestRig.fire(inside.tasks.get(0));
        List<String> csv = AutoTestRig.csv();
        // The refusal adds two rows: a "sar" row, then a row under the task's own type and id 1;
        // no alarm is left armed afterwards.
        assertTrue(csv.get(csv.size() - 2).startsWith("sar;"));
        assertTrue(csv.get(csv.size() - 1), csv.get(csv.size() - 1).startsWith("DATA_TRANSMISSION_TASK;1;"));
        assertTrue(AutoTestRig.armed().isEmpty());
    }
}
