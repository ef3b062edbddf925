/*
 * Shows one data plan's mobile data use as a summary of total use against the plan's allowance,
 * followed by a per-app list sorted by usage. Apps named in the plan's free-app groups are folded
 * into those groups. onCreateView picks a layout, then either starts UsageLoadTask if usage access
 * is granted or shows an empty list; swipe-to-refresh makes the same choice. The task runs
 * loadUsageData on a background thread, which queries NetworkStatsManager for the plan's
 * subscriber and period, sums bytes per uid, resolves names and icons, and builds the adapter.
 * onPostExecute attaches the adapter and hides the indicators. planGroups, appUsageList and
 * adapter are rebuilt on every load.
 */
package draletro.neodata.ui;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import draletro.neodata.Constants;
import draletro.neodata.DividerDecoration;
import draletro.neodata.PermissionUtils;
import draletro.neodata.adapters.UsageListAdapter;
import draletro.neodata.model.AppUsageInfo;
import draletro.neodata.model.DataLimit;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.DataSummary;
import draletro.neodata.model.TrafficUsage;
import draletro.neodata.model.UsageGroup;
import draletro.neodata.usage.PlanUsageTracker;

public class UsageFragment extends Fragment {

    private RecyclerView recyclerView;
    private UsageListAdapter adapter;
    private Context context;
    /**
     * Free-app groups parsed from the plan's JSON; apps found in a group get their usage copied
     * into the group's model instead of getting a row in appUsageList.
     */
    private ArrayList<UsageGroup> planGroups;
    /**
     * Apps that belong to no group, in descending order of total usage, plus a tethering row when
     * there is one.
     */
    private ArrayList<AppUsageInfo> appUsageList;
    private SwipeRefreshLayout refreshLayout;
    private View progressContainer;
    private PlanUsageTracker planHelper;
    /**
     * Read from the "id" argument in onCreateView; -1 if the key is absent.
     */
    private int planId;
    private PackageManager packageManager;

    /**
     * When true, the comparator places the tethering uid ahead of every other uid.
     */
    private boolean tetheringFirst;

    /**
     * Returns the uids ordered by descending total usage. Example: uid 10001 with 500 bytes and
     * uid 10002 with 900 bytes iterate as 10002, then 10001. Because compare never returns 0, a
     * key lookup on the result cannot match, so the map is only iterated.
     */
    private TreeMap<Integer, TrafficUsage> sortByTotalUsage(Map<Integer, TrafficUsage> usageMap) {
        AppUsageComparator comparator = new AppUsageComparator(usageMap);
        TreeMap<Integer, TrafficUsage> sorted = new TreeMap<>(comparator);
        sorted.putAll(usageMap);
        return sorted;
    }

    /**
     * Scans every group's free-app list in order. The first model whose package name matches gets
     * info's values copied in, and the method returns true. false means the app belongs to no
     * group.
     */
    private boolean updateExistingApp(String packageName, AppUsageInfo info) {
        for (UsageGroup u: planGroups) {
            for (AppUsageInfo model: u.getFreeAppsList()) {
                if (model.getPackageName().equals(packageName)){
                    model.copyInfoValues(info);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null JSON string gives an empty list. Each DataLimit becomes one UsageGroup holding its
     * limit, its unlimited flag and one placeholder AppUsageInfo per package name; usage values
     * are filled in later by updateExistingApp.
     */
    private ArrayList<UsageGroup> parseFreeAppGroups(String freeAppsJson) {
        if (freeAppsJson != null) {
            DataLimit[] array =
                    new com.google.gson.Gson().fromJson(freeAppsJson, DataLimit[].class);
            ArrayList<UsageGroup> result = new ArrayList<>();
            for (DataLimit limit: array) {
                UsageGroup group = new UsageGroup();
                group.setDataLimit(limit.getDataLimit());
                group.setUnlimitedData(limit.isUnlimitedData());
                for (String pack: limit.getPackages()) {
                    AppUsageInfo model = new AppUsageInfo();
                    model.setPackageName(pack);
                    group.addModel(model);
                }
                result.add(group);
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Adds getTotalGroupUsage across all groups, giving 0 when there are none; loadUsageData uses
     * it with sumGroupUsage to adjust the device total.
     */
    private long sumTotalGroupUsage() {
        if (planGroups.isEmpty()) {
            return 0L;
        }
        long result = 0L;
        for (UsageGroup u: planGroups) {
            result += u.getTotalGroupUsage();
        }
        return result;
    }

    /**
     * Adds getGroupUsage across all groups, giving 0 when there are none.
     */
    private long sumGroupUsage() {
        if (planGroups.isEmpty()) {
            return 0L;
        }
        long result = 0L;
        for (UsageGroup u: planGroups) {
            result += u.getGroupUsage();
        }
        return result;
    }

    public UsageFragment() {}

    /**
     * Stores the plan id under "id", which onCreateView reads back.
     */
    public static UsageFragment newInstance(int planId) {
        UsageFragment fragment = new UsageFragment();
        Bundle b = new Bundle();
        b.putInt("id", planId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    /**
     * NetworkStatsManager exists from API level 23. This runs on UsageLoadTask's worker thread and
     * needs planHelper and planId, which onCreateView sets before starting the task.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void loadUsageData() {
        DataPlan plan = planHelper.getPlanModel(planId);

        packageManager = context.getPackageManager();
        appUsageList = new ArrayList<>();
        // Both lists are reset on every load, so a refresh does not add rows on top of the
        // previous load.
        planGroups = new ArrayList<>();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String subId = planHelper.getSubscriberId(context, planId);
        Log.d("FragmentMainUsage", "populateAdapter subId: " + subId + " mPlanId: "
                + planId);
        NetworkStatsManager networkStatsManager =
                (NetworkStatsManager) context.getSystemService(
                        Context.NETWORK_STATS_SERVICE);

        long startSummary;
        long endSummary;
        // Per-day plans cover the span from the start of today to now; other plans cover the
        // bounds of the current billing cycle.
        boolean perdaySet = plan.isPerdaySet();
        if (perdaySet) {
            startSummary = planHelper.getStartOfDayMillis();
            endSummary = planHelper.now();
        } else {
            startSummary = planHelper.getCycleStartMillis(plan);
            endSummary = planHelper.getCycleEndMillis(plan);
        }

        HashMap<Integer, TrafficUsage> usageMap = new HashMap<>();
        // Parsed before the query, so rows whose package matches a group can be merged into that
        // group.
        planGroups = parseFreeAppGroups(plan.getFreeApps());
        DataSummary summary;
        try {
            NetworkStats networkStats = networkStatsManager.querySummary(
                    ConnectivityManager.TYPE_MOBILE,
                    subId, startSummary, endSummary);
            // querySummary can return several buckets for one uid, split by state, tag and
            // similar, so totals are summed per uid. An empty result reads no bucket.
            while (networkStats.hasNextBucket()) {
                // getNextBucket fills the bucket passed to it; only its values are read, and they
                // are copied into a TrafficUsage.
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);

                int uid = bucket.getUid();

                // Keeps application uids, root and tethering. Other system uids are left out of
                // the list, although the device-wide total queried below still counts them.
                if ((uid >= Process.FIRST_APPLICATION_UID
                        && uid <= Process.LAST_APPLICATION_UID)
                        || uid == Process.ROOT_UID || uid == NetworkStats.Bucket.UID_TETHERING) {
                    long packageTx = bucket.getTxBytes();
                    long packageRx = bucket.getRxBytes();
                    long packageTotal = packageTx + packageRx;

                    TrafficUsage trafficUsage = new TrafficUsage(packageTotal,
                            packageRx, packageTx);

                    // Several buckets for one uid add up. Example: rx 300 and tx 100, then rx 50
                    // and tx 50, give total 500, rx 350 and tx 150.
                    if (usageMap.containsKey(uid)) {
                        TrafficUsage oldData = usageMap.get(uid);
                        oldData.addUsage(packageTotal, packageRx, packageTx);
                        usageMap.put(uid, oldData);
                    } else {
                        usageMap.put(uid, trafficUsage);
                    }

                }

            }
            // Closed before the sorted pass, which reads only usageMap.
            networkStats.close();

            for (Map.Entry<Integer, TrafficUsage> entry: sortByTotalUsage(usageMap)
                    .entrySet()) {
                String packageName = null;
                AppUsageInfo model = new AppUsageInfo();
                int uid = entry.getKey();
                // Returns null for uids without a package, such as root and tethering. For a
                // shared user id it returns a "name:uid" string, which the split below shortens.
                packageName = packageManager.getNameForUid(uid);
                String appMainName = null;
                if (packageName == null) {
                    if (uid == Process.ROOT_UID) {
                        packageName = "Android OS";
                        appMainName = "Android OS";
                    } else if (uid == NetworkStats.Bucket.UID_TETHERING) {
                        // this is tethering
                        long packageTx = entry.getValue().getTxUsage();
                        long packageRx = entry.getValue().getRxUsage();
                        long packageTotal = entry.getValue().getTotalUsage();

                        model.setIcon(context.getDrawable(R.drawable.ic_hotspot));
                        model.setUid(uid);
                        model.setAppName("Tethering & portable hotspot");
                        model.setUploadDataUsage(packageTx);
                        model.setDownloadDataUsage(packageRx);
                        model.setTotalDataUsage(packageTotal);
                        appUsageList.add(model);
                        // The tethering row skips the label and icon lookup and the group merge,
                        // so it always lands in appUsageList.
                        continue;
                    } else {
                        appMainName = "Name not found";
                        packageName = "Name not found";
                    }

                }

                long packageTx = entry.getValue().getTxUsage();
                long packageRx = entry.getValue().getRxUsage();
                long packageTotal = entry.getValue().getTotalUsage();

                // Example: "com.google.uid.shared:10013" becomes "com.google.uid.shared"; a name
                // with no colon is unchanged.
                String mainPackageName = packageName.split(":")[0];

                // sub applications
                if (mainPackageName.equalsIgnoreCase("com.google.uid.shared")) {
                    appMainName = "Google Play Services";
                }

                if (appMainName == null) {
                    try {
                        appMainName = packageManager.getApplicationLabel(
                                packageManager.getApplicationInfo(
                                        mainPackageName, 0
                                )
                        ).toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        // If the package cannot be found, its name is used as the label.
                        appMainName = mainPackageName;
                    }

                }
                try {
                    model.setIcon(packageManager.getApplicationIcon(mainPackageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    model.setIcon(context.getDrawable(R.drawable.ic_default_android));
                }

                model.setUid(uid);
                model.setAppName(appMainName);
                model.setPackageName(mainPackageName);
                model.setUploadDataUsage(packageTx);
                model.setDownloadDataUsage(packageRx);
                model.setTotalDataUsage(packageTotal);

                // Group members are updated in place and not added to appUsageList, so each app
                // appears in only one place.
                boolean updated = updateExistingApp(mainPackageName, model);
                if (!updated) {
                    appUsageList.add(model);
                }
            }

            // Device-wide totals for the same network type, subscriber and period as the per-uid
            // query.
            NetworkStats.Bucket bucketSummary =
                    networkStatsManager.querySummaryForDevice(
                            ConnectivityManager.TYPE_MOBILE,
                            subId,
                            startSummary,
                            endSummary
                    );


            long totalUsed = bucketSummary.getRxBytes()
                    + bucketSummary.getTxBytes();
            // Subtracts the difference of the two group sums. Example: totalUsed 1000,
            // sumGroupUsage 300 and sumTotalGroupUsage 100 give 1000 - 200 = 800.
            totalUsed -= sumGroupUsage() - sumTotalGroupUsage();

            // The resulting percentage goes into the summary twice, once truncated to an int and
            // once as the full double.
            double percentToDecide = planHelper.getPercent(
                    totalUsed,
                    plan.getRaw_data_amount());


            summary = new DataSummary(
                    planHelper.isUnlimited(planId),
                    perdaySet,
                    (int) percentToDecide,
                    percentToDecide,
                    totalUsed,
                    plan.getRaw_data_amount(),
                    plan.getCarrier());
        } catch (RemoteException | NullPointerException e) {
            // Either failure leaves a zero summary and an empty app list. planGroups keeps
            // whatever was parsed before the failure.
            e.printStackTrace();
            // runs on a background thread, so the toast is posted to the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(
                            context,
                            R.string.query_summary_error,
                            Toast.LENGTH_LONG
                    ).show();
                }
            });
            summary = new DataSummary(
                    false,
                    perdaySet,
                    0,
                    0.0,
                    0,
                    0,
                    plan.getCarrier()
            );
            // Drops any rows added before the failure.
            appUsageList = new ArrayList<>();
        }
        // Only built here; attaching it touches views, so that happens on the main thread in
        // onPostExecute.
        adapter = new UsageListAdapter(
                context,
                summary,
                planGroups,
                appUsageList,
                planHelper,
                false,
                planId
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        // newInstance always sets a bundle, so this is non-null for fragments created through it.
        Bundle args = getArguments();

        planId = args.getInt("id", -1);
        View root;
        // Created before either load path because loadUsageData and showEmptyState both pass it
        // on.
        planHelper = new PlanUsageTracker(context);
        // Saved profile type 0 selects the single layout; any other value selects the dual one. Both
        // layouts must contain the view ids looked up below.
        if (planHelper.getSavedProfileType() == Constants.PROFILE_TYPE_SINGLE) {
            root = inflater.inflate(R.layout.fragment_main_usage, container, false);
        }
        else {
            root =
                    inflater.inflate(R.layout.fragment_dual_main_usage, container, false);
        }
        refreshLayout = root.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Checked on every refresh, because access can be revoked in settings
                        // while the fragment is alive.
                        if (PermissionUtils.hasUsageStatsPermission(context)) {
                            new UsageLoadTask().execute();
                        } else {
                            showEmptyState();
                        }
                    }
                }
        );
        progressContainer = root.findViewById(R.id.progressbar_container);

        recyclerView = root.findViewById(R.id.main_recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                context);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerDecoration dividerDecoration = new DividerDecoration(context, R.drawable.divider_left_margin);
        recyclerView.addItemDecoration(dividerDecoration);


        // The first load follows the same permission check as a refresh.
        if (PermissionUtils.hasUsageStatsPermission(context)) {
            new UsageLoadTask().execute();
        } else {
            showEmptyState();
        }


        return root;
    }

    /**
     * doInBackground runs loadUsageData off the main thread, and onPostExecute runs on the main
     * thread to update views. The Boolean result is always true.
     */
    private class UsageLoadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            loadUsageData();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            recyclerView.setAdapter(adapter);
            refreshLayout.setRefreshing(false);
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the main thread and attaches a placeholder adapter at once, with all values zero and
     * true where a loaded adapter gets false. It also stops the progress and refresh indicators.
     */
    private void showEmptyState() {
        DataSummary summary = new DataSummary(
                false,
                false,
                0,
                0.0,
                0,
                0,
                "null");
        appUsageList = new ArrayList<>();
        planGroups = new ArrayList<>();

        adapter = new UsageListAdapter(
                context,
                summary,
                planGroups,
                appUsageList,
                planHelper,
                true,
                planId
        );
        progressContainer.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        refreshLayout.setRefreshing(false);

    }

    /**
     * Orders uids by descending value in usageMap. Two equal totals each compare as -1 against the
     * other. Example: 200 and 200 give compare(a, b) = -1 and compare(b, a) = -1.
     */
    class AppUsageComparator implements Comparator<Integer> {
        Map<Integer, TrafficUsage> usageMap;

        public AppUsageComparator(Map<Integer, TrafficUsage> usageMap) {
            this.usageMap = usageMap;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        @Override
        public int compare(Integer a, Integer b) {
            // With tetheringFirst set, a tethering uid always returns -1 and so sorts ahead of any
            // other uid, whatever its usage.
            if ((tetheringFirst && a == NetworkStats.Bucket.UID_TETHERING)
                    || usageMap.get(a).getTotalUsage() >= usageMap.get(b).getTotalUsage()) {
                return -1;
            } else {
                return 1;
            } // returning 0 would merge keys
        }
    }
}
