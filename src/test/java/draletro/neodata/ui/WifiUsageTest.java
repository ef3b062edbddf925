/*
 * Opens the main screen, switches to its second tab and checks the Wi-Fi usage list built from fed
 * traffic records. The tests cover a summary with one row per app in descending order, a hotspot
 * summary when the plan sets a hotspot limit, and a toast with an empty list when the stats query
 * fails. openWifiTab() installs the plan, adds the same mixed Wi-Fi, mobile and uid -5 traffic at
 * the cycle start for every test, and returns the recycler's texts.
 */
package draletro.neodata.ui;

import static draletro.neodata.Install.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import draletro.neodata.Install;
import draletro.neodata.activities.NeoMainActivity;
import draletro.neodata.model.DataPlan;
import draletro.neodata.usage.PlanUsageTracker;
import host.NetworkStatsHost;

/** The Wi-Fi tab (MainUsageFragment) for the plan's cycle. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WifiUsageTest {
    private static final int WIFI = ConnectivityManager.TYPE_WIFI;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        Install.backgroundTasks();
        Install.installApp(10001, "com.example.video", "Video");
        Install.installApp(10002, "com.example.chat", "Chat");
        Install.installApp(10003, "com.example.music", "Music");
    }

    private List<String> openWifiTab(DataPlan plan) throws Exception {
        Install.single(plan);
        long t = new PlanUsageTracker(Install.app()).getCycleStartMillis(plan);
        NetworkStatsHost.addTraffic(10001, WIFI, 250 * MB, 50 * MB, t);
        NetworkStatsHost.addTraffic(10002, WIFI, 100 * MB, 0, t);
        NetworkStatsHost.addTraffic(10003, WIFI, 50 * MB, 0, t);
        // The mobile records for Chat and uid -5 are expected to stay out of the Wi-Fi rows.
        NetworkStatsHost.addTraffic(10002, ConnectivityManager.TYPE_MOBILE, 700 * MB, 0, t);
        NetworkStatsHost.addTraffic(-5, ConnectivityManager.TYPE_MOBILE, 25 * MB, 0, t);
        NeoMainActivity main = Robolectric.buildActivity(NeoMainActivity.class).setup().get();
        Install.settle();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Settling again after the tab change lets the newly shown page load before its texts are
        // read.
        Install.settle();
        recycler = main.findViewById(R.id.main_recycler);
        return Install.texts(recycler);
    }

    @Test
    public void listsEveryAppUnderTheWifiSummary() throws Exception {
        List<String> texts = openWifiTab(Install.plan("Carrier A", 1024 * MB));
        assertEquals(4, recycler.getAdapter().getItemCount());
        // Video's 250 + 50 = 300 MB, Chat's 100 MB and Music's 50 MB sum to the 450 MB summary,
        // with one row per app below it.
        assertTrue(texts.containsAll(Arrays.asList("450 MB", "Video", "300 MB", "Chat", "100 MB",
                "Music", "50 MB")));
        assertTrue(texts.indexOf("Video") < texts.indexOf("Chat")
                && texts.indexOf("Chat") < texts.indexOf("Music"));
    }

    @Test
    public void hotspotPlanSummarisesTheHotspotUsage() throws Exception {
        DataPlan plan = Install.plan("Carrier A", 1024 * MB);
        plan.setHotspotSet(true);
        plan.setHotspot_limit_bytes(100 * MB);
        List<String> texts = openWifiTab(plan);
        // With a hotspot limit the summary shows the 25 MB of uid -5 traffic instead of the 450 MB
        // Wi-Fi total.
        assertTrue(texts.contains("25 MB"));
        assertTrue(!texts.contains("450 MB"));
    }

    @Test
    public void failedStatsQueryShowsItsMessageAndAnEmptyList() throws Exception {
        // a stats service that opens no session, so the query meets a null
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                new INetworkStatsService.Default());
        openWifiTab(Install.plan("Carrier A", 1024 * MB));
        // One item is left, so no app rows are built from a failed query.
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(Install.app().getString(R.string.query_summary_error), ShadowToast.getTextOfLatestToast());
    }
}
