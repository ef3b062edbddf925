/*
 * Host stand-in: the device's network statistics service ("netstats", INetworkStatsService) that
 * NetworkStatsManager reads. Robolectric provides none, so getSystemService(NETWORK_STATS_SERVICE)
 * gave null. This Robolectric plugin (listed in src/test/resources/META-INF/services) registers it
 * for every run, tests and the start command alike; the framework's own NetworkStatsManager then
 * answers querySummaryForDevice, querySummary and queryDetailsForUid from the per-uid traffic the
 * run sets with addTraffic. Nothing set means no traffic.
 */
package host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.text.format.DateUtils;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatsHost implements TestEnvironmentLifecyclePlugin {

    /** Each record: uid, network type (ConnectivityManager.TYPE_*), rx bytes, tx bytes, time. */
    private static final List<long[]> traffic = new ArrayList<>();

    /** Traffic of one uid on one network type at the given time. */
    public static synchronized void addTraffic(int uid, int networkType, long rxBytes, long txBytes, long timeMillis) {
        traffic.add(new long[] {uid, networkType, rxBytes, txBytes, timeMillis});
    }

    @Override
    public void onSetupApplicationState() {
        synchronized (NetworkStatsHost.class) {
            traffic.clear();
        }
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new Service());
    }

    /** The records on the template's network type from start to end. */
    private static synchronized List<long[]> select(NetworkTemplate template, long start, long end) {
        int rule = template.getMatchRule();
        int type = rule == NetworkTemplate.MATCH_MOBILE ? ConnectivityManager.TYPE_MOBILE
                : rule == NetworkTemplate.MATCH_WIFI ? ConnectivityManager.TYPE_WIFI : -1;
        List<long[]> result = new ArrayList<>();
        for (long[] r : traffic) {
            if (r[1] == type && r[4] >= start && r[4] <= end) {
                result.add(r);
            }
        }
        return result;
    }

    /** NetworkStatsManager only opens sessions on the service. */
    public static class Service extends INetworkStatsService.Default {
        @Override
        public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
            return new Session();
        }
    }

    static class Session extends INetworkStatsSession.Default {
        @Override
        public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean includeTags) {
            List<long[]> records = select(template, start, end);
            NetworkStats stats = new NetworkStats(end, records.size());
            for (long[] r : records) {
                stats = stats.insertEntry(null, (int) r[0], NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE,
                        r[2], 0, r[3], 0, 0);
            }
            return stats;
        }

        @Override
        public NetworkStats getDeviceSummaryForNetwork(NetworkTemplate template, long start, long end) {
            return getSummaryForAllUid(template, start, end, false);
        }

        @Override
        public NetworkStatsHistory getHistoryIntervalForUid(NetworkTemplate template, int uid, int set, int tag,
                                                            int fields, long start, long end) {
            NetworkStatsHistory history = new NetworkStatsHistory(DateUtils.HOUR_IN_MILLIS);
            for (long[] r : select(template, start, end)) {
                if (r[0] == uid) {
                    history.recordData(r[4], r[4] + 1, r[2], r[3]);
                }
            }
            return history;
        }
    }
}
