/*
 * Opens the main screen with three installed apps and fed traffic records, then checks the texts
 * in the mobile usage list. The tests cover per-app rows ordered by usage, a free-app group, plan
 * totals and percent, a hotspot page, per-day counting, the empty list without usage access, and
 * the toast shown before Android 10 without phone permission. open() builds the activity, lets
 * pending work settle and collects every text in the recycler, so each test sets its plan and
 * traffic before calling it.
 */
package draletro.neodata.ui;

import static draletro.neodata.Install.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import draletro.neodata.Install;
import draletro.neodata.activities.NeoMainActivity;
import draletro.neodata.model.DataLimit;
import draletro.neodata.model.DataPlan;
import draletro.neodata.usage.PlanUsageTracker;
import host.NetworkStatsHost;

/** The mobile usage tab (UsageFragment) for the plan's current cycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MobileUsageTest {
    private static final int MOBILE = ConnectivityManager.TYPE_MOBILE;
    /**
     * Set by open() so the assertions can read strings and the recycler from the same activity.
     */
    private NeoMainActivity main;

    @Before
    public void setUp() {
        Install.backgroundTasks();
        Install.installApp(10001, "com.example.video", "Video");
        Install.installApp(10002, "com.example.chat", "Chat");
        Install.installApp(10003, "com.example.music", "Music");
    }

    private List<String> open() throws Exception {
        main = Robolectric.buildActivity(NeoMainActivity.class).setup().get();
        Install.settle();
        // The h2000dp qualifier gives the list a tall screen, so RecyclerView can lay out rows
        // that a default-sized screen would leave unbound.
        return Install.texts(recycler());
    }

    private RecyclerView recycler() {
        return main.findViewById(R.id.main_recycler);
    }

    @Test
    public void listsAppsByUsageWithFreeAppGroupAndPlanProgress() throws Exception {
        DataPlan plan = Install.plan("Carrier A", 1024 * MB);
        // Music is in a free-app group with 50 MB: its 80 MB count 30 MB against the plan.
        plan.setFree_apps(new Gson().toJson(new DataLimit[] {
                new DataLimit(50 * MB, new ArrayList<>(Arrays.asList("com.example.music")), false)}));
        Install.single(plan);
        // Traffic is stamped at the cycle start, so it counts toward this cycle.
        long t = new PlanUsageTracker(Install.app()).getCycleStartMillis(plan);
        NetworkStatsHost.addTraffic(10002, MOBILE, 90 * MB, 10 * MB, t);
        NetworkStatsHost.addTraffic(10001, MOBILE, 300 * MB, 20 * MB, t);
        NetworkStatsHost.addTraffic(10003, MOBILE, 70 * MB, 10 * MB, t);
        // The Wi-Fi traffic and the 5 MB one second before the cycle start are expected to be left
        // out.
        NetworkStatsHost.addTraffic(10001, ConnectivityManager.TYPE_WIFI, 900 * MB, 0, t);
        NetworkStatsHost.addTraffic(10001, MOBILE, 5 * MB, 0, t - 1000);

        List<String> texts = open();
        // header, the group, then Video and Chat by usage
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertTrue(texts.indexOf("Video") < texts.indexOf("Chat"));
        // Video is 300 + 20 = 320 MB and Chat 90 + 10 = 100 MB; Music's 80 MB less its 50 MB group
        // gives 30 MB. So the plan shows 320 + 100 + 30 = 450 MB, 450 / 1024 = 43.9% and 1024 -
        // 450 = 574 MB left.
        assertTrue(texts.containsAll(Arrays.asList("320 MB", "300MB", "20MB", "100 MB", "Music",
                "Carrier A", "450 MB", "43.9%", "574 MB", "30 MB")));
        LocalDate today = LocalDate.now();
        // The expected days left count to the first of next month, with the tomorrow wording when
        // that is one day away.
        long days = today.until(today.withDayOfMonth(1).plusMonths(1), ChronoUnit.DAYS);
        assertTrue(texts.contains(days == 1 ? main.getString(R.string.BillDateTomorrow)
                : String.format(main.getString(R.string.BillDateInXdays), days)));
    }

    @Test
    public void hotspotLimitShowsTheHotspotPage() throws Exception {
        DataPlan plan = Install.plan("Carrier A", 1024 * MB);
        plan.setHotspotSet(true);
        plan.setHotspot_limit_bytes(200 * MB);
        Install.single(plan);
        long t = new PlanUsageTracker(Install.app()).getCycleStartMillis(plan);
        NetworkStatsHost.addTraffic(-5, MOBILE, 40 * MB, 5 * MB, t);
        // The uid -5 records, 40 + 5 = 45 MB, are the tethering traffic: with Video's 100 MB the
        // plan shows 145 MB, and the hotspot page shows 45 / 200 = 22.5%.
        NetworkStatsHost.addTraffic(10001, MOBILE, 100 * MB, 0, t);

        List<String> texts = open();
        // the plan page, then the hotspot page with the tethering share of its limit
        assertTrue(texts.containsAll(Arrays.asList("145 MB", main.getString(R.string.item_chart_hotspot_title),
                "22.5%", "45 MB")));
    }

    @Test
    public void perDayPlanCountsFromTheStartOfToday() throws Exception {
        DataPlan plan = Install.plan("Carrier A", 1024 * MB);
        plan.setPerdaySet(true);
        plan.setDaily_limit_bytes(100 * MB);
        Install.single(plan);
        long today = new PlanUsageTracker(Install.app()).getStartOfDayMillis();
        // The 500 MB one second before today is left out, so 30 + 10 = 40 MB is 40% of the 100 MB
        // daily limit.
        NetworkStatsHost.addTraffic(10001, MOBILE, 500 * MB, 0, today - 1000);
        NetworkStatsHost.addTraffic(10001, MOBILE, 30 * MB, 10 * MB, today);

        List<String> texts = open();
        assertTrue(texts.containsAll(Arrays.asList("40 MB", "40%", main.getString(R.string.used_today))));
    }

    @Test
    public void withoutUsageAccessNothingIsListed() throws Exception {
        Install.single(Install.plan("Carrier A", 1024 * MB));
        Install.permit(false);
        NetworkStatsHost.addTraffic(10001, MOBILE, 300 * MB, 0, System.currentTimeMillis() - 1000);

        List<String> texts = open();
        // Only one item remains, so no app rows are listed even though traffic exists.
        assertEquals(1, recycler().getAdapter().getItemCount());
        assertFalse(texts.contains("Video"));
    }

    @Test
    public void beforeAndroidTenWithoutPhonePermissionTheTabSaysSo() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            Install.single(Install.plan("Carrier A", 1024 * MB));
            shadowOf(Install.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
            assertTrue(open().contains("Carrier A"));
            assertEquals("Phone permission not granted", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally, so the changed SDK level does not outlive this test even when
            // an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
