/*
 * Checks what happens when the app starts with the older, flat plan keys in shared preferences.
 * Those keys must be folded into one DataPlan stored as JSON under the single-plan key, the
 * profile marked single, the old keys removed and unrelated settings left alone. The test writes
 * the old keys itself and then calls the Application's onCreate again, so the migration runs on
 * that state.
 */
package draletro.neodata.setup;

import static draletro.neodata.Install.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import draletro.neodata.App;
import draletro.neodata.Constants;
import draletro.neodata.Install;
import draletro.neodata.model.DataPlan;

/** An upgraded install keeps its settings and gets its old plan as one DataPlan. */
@RunWith(RobolectricTestRunner.class)
public class PlanMigratorTest {

    @Test
    public void legacyPlanMigratesAndOtherSettingsStay() {
        // The Application Robolectric created for this test, cast to App so its onCreate can be
        // called.
        App app = (App) Install.app();
        // clear() runs first so only these keys exist. 5L << 30 is 5,368,709,120 bytes (5 × 2^30),
        // and 1L << 30 is 1,073,741,824.
        prefs().edit().clear()
                .putFloat(Constants.SP_PLAN_DATA_AMOUNT, 5f)
                .putLong(Constants.SP_PLAN_RAW_DATA, 5L << 30)
                .putInt(Constants.SP_PLAN_DATA_UNIT, 1)
                .putInt(Constants.SP_PLAN_BILL_DATE, 20)
                .putBoolean(Constants.SP_PLAN_HOTSPOT_SET, true)
                .putLong(Constants.SP_PLAN_HOTSPOT_LIMIT, 1L << 30)
                .putString(Constants.FREE_APPS, "[]")
                .putBoolean(Constants.SP_CONFIG_COMPLETE, true)
                .putBoolean(Constants.SP_SHOW_USAGE_NOTIFICATION, false)
                .commit();

        // Robolectric has already run onCreate before the test body; calling it again runs
        // start-up against the keys just written.
        app.onCreate();

        assertEquals(Constants.PROFILE_TYPE_SINGLE, prefs().getInt(Constants.SP_PLAN_PROFILE_TYPE, -1));
        // The migrated plan is read back with Gson, so DataPlan's field names must match the
        // stored JSON.
        DataPlan plan = new Gson().fromJson(prefs().getString(Constants.SP_PLAN_SINGLE, null), DataPlan.class);
        assertEquals(5f, plan.getDataAmount(), 0f);
        assertEquals(1, plan.getDataUnit());
        assertEquals(20, plan.getPostpaidBilldate());
        assertTrue(plan.isHotspotSet());
        assertEquals(1L << 30, plan.getHotspot_limit_bytes());
        assertEquals("[]", plan.getFreeApps());
        // SP_PLAN_RAW_DATA must be removed as well, even though no DataPlan field is checked
        // against it here.
        for (String legacy : new String[]{Constants.SP_PLAN_DATA_AMOUNT, Constants.SP_PLAN_RAW_DATA,
                Constants.SP_PLAN_DATA_UNIT, Constants.SP_PLAN_BILL_DATE, Constants.SP_PLAN_HOTSPOT_SET,
                Constants.SP_PLAN_HOTSPOT_LIMIT, Constants.FREE_APPS}) {
            assertFalse(legacy, prefs().contains(legacy));
        }
        // Two settings outside the plan must keep their values, including a stored false that
        // getBoolean's default of true would otherwise hide.
        assertTrue(prefs().getBoolean(Constants.SP_CONFIG_COMPLETE, false));
        assertFalse(prefs().getBoolean(Constants.SP_SHOW_USAGE_NOTIFICATION, true));
    }
}
