package draletro.neodata.setup;

import static draletro.neodata.setup.Steps.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import draletro.neodata.App;
import draletro.neodata.Constants;
import draletro.neodata.activities.SplashActivity;
import draletro.neodata.model.DataPlan;

/** Job 5: an upgraded install keeps its settings and gets its old plan as one DataPlan. */
@RunWith(RobolectricTestRunner.class)
public class PlanMigratorTest {

    @Test
    public void legacyPlanMigratesAndOtherSettingsStay() throws Exception {
        App app = (App) Steps.app();
        long version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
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
                .putLong(Constants.SP_LAST_UPDATE_CODE, version)
                .commit();

        app.onCreate();

        assertEquals(Constants.PROFILE_TYPE_SINGLE, prefs().getInt(Constants.SP_PLAN_PROFILE_TYPE, -1));
        DataPlan plan = new Gson().fromJson(prefs().getString(Constants.SP_PLAN_SINGLE, null), DataPlan.class);
        assertEquals(5f, plan.getDataAmount(), 0f);
        assertEquals(1, plan.getDataUnit());
        assertEquals(20, plan.getPostpaidBilldate());
        assertTrue(plan.isHotspotSet());
        assertEquals(1L << 30, plan.getHotspot_limit_bytes());
        assertEquals("[]", plan.getFreeApps());
        for (String legacy : new String[]{Constants.SP_PLAN_DATA_AMOUNT, Constants.SP_PLAN_RAW_DATA,
                Constants.SP_PLAN_DATA_UNIT, Constants.SP_PLAN_BILL_DATE, Constants.SP_PLAN_HOTSPOT_SET,
                Constants.SP_PLAN_HOTSPOT_LIMIT, Constants.FREE_APPS}) {
            assertFalse(legacy, prefs().contains(legacy));
        }
        assertTrue(prefs().getBoolean(Constants.SP_CONFIG_COMPLETE, false));
        assertFalse(prefs().getBoolean(Constants.SP_SHOW_USAGE_NOTIFICATION, true));

        // Set up and permitted, the upgraded user goes straight to the main screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = Steps.next();
        assertEquals("draletro.neodata.activities.NeoMainActivity", next.getComponent().getClassName());
    }
}
