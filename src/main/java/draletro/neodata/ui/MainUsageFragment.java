/*
 * Shows per-app data usage of the Wi-Fi network type for a SIM slot's plan cycle, together with a
 * device-wide summary, in a RecyclerView with pull-to-refresh. When the view is created, and on
 * each refresh, the usage-stats permission is checked. With it, UsageLoadTask runs loadUsageData
 * off the main thread to query NetworkStatsManager, merge and sort per-uid buckets, resolve names
 * and icons and build a new UsageAdapter, which onPostExecute attaches. Without it, showEmptyState
 * attaches an empty adapter at once.
 */
package draletro.neodata.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import draletro.neodata.DividerDecoration;
import draletro.neodata.PermissionUtils;
import draletro.neodata.adapters.UsageAdapter;
import draletro.neodata.model.AppUsageInfo;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.DataSummary;
import draletro.neodata.model.TrafficUsage;
import draletro.neodata.usage.PlanUsageTracker;

/**
 * Main fragment showing app usage statistics and data summary
 */
public class MainUsageFragment extends Fragment {

    /**
     * Rebuilt by every load or empty-state call, and a new instance is set on the RecyclerView
     * each time.
     */
    private UsageAdapter adapter;
    private Context context;
    private RecyclerView recyclerView;
    private ArrayList<AppUsageInfo> appUsageList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PackageManager packageManager;
    /**
     * Supplies the plan for simSlot, its subscriber id, cycle bounds, percentage and unlimited
     * flag. It is created in onCreateView before any load starts.
     */
    private PlanUsageTracker planRepository;
    /**
     * When true, UsageComparator places the tethering uid ahead of the others.
     */
    private boolean tetheringFirst;
    private View progressContainer;

    /**
     * SIM slot index used for every plan lookup and passed on to the adapter.
     */
    private int simSlot;

    /**
     * Background task to load usage data
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread and leaves its result in the adapter field; the returned
            // value is always true and onPostExecute does not act on it.
            loadUsageData();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs on the main thread after loadUsageData, so the adapter it built is attached
            // here and the refresh spinner and progress overlay are hidden.
            recyclerView.setAdapter(adapter);
            swipeRefreshLayout.setRefreshing(false);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Comparator for sorting app usage
     */
    class UsageComparator implements Comparator<Integer> {
        Map<Integer, TrafficUsage> usageMap;

        public UsageComparator(Map<Integer, TrafficUsage> usageMap) {
            this.usageMap = usageMap;
        }

        @Override
        public int compare(Integer a, Integer b) {
            // Larger total usage sorts first, and with tetheringFirst set a tethering uid on the
            // left side always wins. The comparator never returns 0, so uids with equal usage
            // never collide as TreeMap keys and both are kept. For the same reason the sorted map
            // is only iterated, since lookups by key would never match.
            if (tetheringFirst && a == NetworkStats.Bucket.UID_TETHERING
                    || this.usageMap.get(a).getTotalUsage() >= this.usageMap.get(b).getTotalUsage()) {
                return -1;
            }
            return 1;
        }
    }

    private TreeMap<Integer, TrafficUsage> sortByUsage(Map<Integer, TrafficUsage> usageMap) {
        // The comparator reads totals from the unsorted map, which holds every key that putAll
        // inserts, so its lookups always find a value.
        Comparator<Integer> comparator = new UsageComparator(usageMap);
        TreeMap<Integer, TrafficUsage> treeMap =
                new TreeMap<>(comparator);
        treeMap.putAll(usageMap);
        return treeMap;
    }

    public static MainUsageFragment newInstance() {
        return new MainUsageFragment();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void loadUsageData() {
        // The plan decides the subscriber id and the cycle window queried below.
        DataPlan dataPlan = planRepository.getPlanModel(simSlot);
        
        packageManager = context.getPackageManager();
        appUsageList = new ArrayList<>();

        DataSummary dataSummary;
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = planRepository.getSubscriberId(context, simSlot);

        NetworkStatsManager networkStatsManager = (NetworkStatsManager)
                context.getSystemService(Context.NETWORK_STATS_SERVICE);
        long startTime = planRepository.getCycleStartMillis(dataPlan);
        long endTime = planRepository.getCycleEndMillis(dataPlan);

        Map<Integer, TrafficUsage> usageMap = new HashMap<>();

        try {
            // querySummary can return more than one bucket for the same uid within the window,
            // which is why the buckets are merged per uid below.
            @SuppressLint("MissingPermission")
            NetworkStats networkStats = networkStatsManager.querySummary
                    (ConnectivityManager.TYPE_WIFI, subscriberId, startTime, endTime);

            // hasNextBucket is checked first, so an empty result adds no row.
            while (networkStats.hasNextBucket()) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                int uid = bucket.getUid();
                // Keeps only uids in the application range, root and the tethering pseudo-uid; any
                // other uid is dropped and never reaches usageMap.
                if (uid <= Process.LAST_APPLICATION_UID && uid >= Process.FIRST_APPLICATION_UID
                        || uid == Process.ROOT_UID || uid == NetworkStats.Bucket.UID_TETHERING) {
                    long rx = bucket.getRxBytes();
                    long tx = bucket.getTxBytes();
                    long total = rx + tx;

                    TrafficUsage usage = new TrafficUsage(total, rx, tx);

                    // A uid seen before has this bucket's bytes added to its existing
                    // TrafficUsage; otherwise the new TrafficUsage starts its entry.
                    if (usageMap.containsKey(uid)) {
                        TrafficUsage appUsageData = usageMap.get(uid);
                        appUsageData.addUsage(total, rx, tx);
                        usageMap.put(uid, appUsageData);
                    } else {
                        usageMap.put(uid, usage);
                    }
                }
            }

            networkStats.close();

            TreeMap<Integer, TrafficUsage> sortedMap = sortByUsage(usageMap);
            for (Map.Entry<Integer, TrafficUsage> entry : sortedMap.entrySet()) {
                AppUsageInfo info = new AppUsageInfo();
                String appName = null;
                String packageName;

                int uid = entry.getKey();
                packageName = packageManager.getNameForUid(uid);
                // When no package name is found, root becomes an "Android OS" row and tethering
                // gets its own row with the hotspot icon and no package name. Any other uid is
                // labelled "Name not found".
                if (packageName == null) {
                    if (uid == Process.ROOT_UID) {
                        packageName = appName = "Android OS";
                    } else if (uid == NetworkStats.Bucket.UID_TETHERING) {
                        long tx_usage = entry.getValue().getTxUsage();
                        long rx_usage = entry.getValue().getRxUsage();
                        long total_usage = entry.getValue().getTotalUsage();

                        info.setIcon(context.getDrawable(R.drawable.ic_hotspot));
                        info.setUid(uid);
                        info.setAppName("Tethering & portable hotspot");
                        info.setUploadDataUsage(tx_usage);
                        info.setDownloadDataUsage(rx_usage);
                        info.setTotalDataUsage(total_usage);
                        appUsageList.add(info);
                        // Skips the package lookups below, which would have no package name to
                        // work with.
                        continue;
                    } else
                        packageName = appName = "Name not found";
                }

                long tx_usage = entry.getValue().getTxUsage();
                long rx_usage = entry.getValue().getRxUsage();
                long total_usage = entry.getValue().getTotalUsage();

                // Only the text before the first ':' is kept, so "com.google.uid.shared:10014"
                // becomes "com.google.uid.shared" and matches the check below.
                packageName = packageName.split(":")[0];
                if (packageName.equalsIgnoreCase("com.google.uid.shared")) {
                    appName = "Google Play Services";
                }
                // Rows already named above skip the label lookup. A package without an installed
                // app falls back to its package name as the label.
                if (appName == null) {
                    try {
                        ApplicationInfo applicationInfo =
                                packageManager.getApplicationInfo(packageName, 0);
                        appName = packageManager.getApplicationLabel(applicationInfo).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        appName = packageName;
                    }
                }

                // Names that are not real packages, such as "Android OS" or "Name not found",
                // throw here and get the default Android icon.
                try {
                    info.setIcon(packageManager.getApplicationIcon(packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    info.setIcon(context.getDrawable(R.drawable.ic_default_android));
                }

                info.setUid(uid);
                info.setAppName(appName);
                info.setPackageName(packageName);
                info.setUploadDataUsage(tx_usage);
                info.setDownloadDataUsage(rx_usage);
                info.setTotalDataUsage(total_usage);
                appUsageList.add(info);

                // Integer division floors to whole megabytes, so 5,767,168 bytes logs as 5 MB.
                Log.d("USAGE", entry.getKey() + " : " + entry.getValue().getTotalUsage() / 1024L / 1024L + " MB");
            }

            NetworkStats.Bucket summaryForAll;
            // querySummaryForDevice returns one bucket for the whole device over the same window
            // and network type, so the summary total also counts uids that were filtered out
            // above.
            summaryForAll = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI,
                    subscriberId, startTime, endTime);

            long total = summaryForAll.getRxBytes() + summaryForAll.getTxBytes();

            Log.d("FragmentMainUsage", "populateAdapter: total: " + total);
            Log.d("FragmentMainUsage", "populateAdapter: List size: " + appUsageList.size());

            double percentage = planRepository.getPercent(total, dataPlan.getRaw_data_amount());

            // Progress is the percentage truncated toward zero, so 42.7 gives 42. The limit is
            // passed as 0 and per-day as false.
            dataSummary = new DataSummary(planRepository.isUnlimited(simSlot),
                    false,
                    (int) percentage,
                    percentage,
                    total,
                    0,
                    dataPlan.getCarrier());

        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
            // runs on a background thread, so the toast is posted to the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.query_summary_error, Toast.LENGTH_LONG).show();
                }
            });
            // On failure the screen still gets an adapter, built from an empty list and a zeroed
            // summary that keeps only the carrier name.
            dataSummary = new DataSummary(false, false, 0, 0, 0, 0, dataPlan.getCarrier());
            appUsageList = new ArrayList<>();
        }

        Log.d("FragmentMainUsage", "populateAdapter: List size: " + appUsageList.size());
        // Built on the worker thread; UsageLoadTask.onPostExecute attaches it to the RecyclerView
        // on the main thread.
        adapter = new UsageAdapter(context, dataSummary, appUsageList, planRepository, false, simSlot);
    }

    private void showEmptyState() {
        // Called on the main thread, so unlike loadUsageData it attaches the adapter itself. The
        // adapter gets true as its fifth argument where loadUsageData passes false, and a literal
        // "null" carrier string.
        DataSummary dataSummary =
                new DataSummary(false, false, 0, 0, 0, 0, "null");
        appUsageList = new ArrayList<>();
        adapter = new UsageAdapter(context, dataSummary, appUsageList, planRepository, true, simSlot);
        progressContainer.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is captured once here and used by all later view setup and background work.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Created before either load path below, since loadUsageData and showEmptyState both hand
        // it to the adapter.
        planRepository = new PlanUsageTracker(context);
        planRepository.getSavedProfileType();

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_usage, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Permission is checked again on every refresh, so a permission granted after the
                // screen opened takes effect on the next pull.
                if (PermissionUtils.hasUsageStatsPermission(context)) {
                    new UsageLoadTask().execute();
                } else
                    showEmptyState();
            }
        });

        progressContainer = view.findViewById(R.id.progressbar_container);
        recyclerView = view.findViewById(R.id.main_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        DividerDecoration dividerDecoration =
                new DividerDecoration(context, R.drawable.divider_left_margin);
        recyclerView.addItemDecoration(dividerDecoration);

        // First load when the view is created; the progress overlay is hidden only once
        // onPostExecute or showEmptyState runs.
        if (PermissionUtils.hasUsageStatsPermission(context)) {
            new UsageLoadTask().execute();
        } else
            showEmptyState();

        return view;
    }
}
