/*
 * Measures mobile data usage for a saved data plan with Android's NetworkStatsManager, and turns
 * it into percentages, days-left labels and formatted strings. Plans are stored as Gson JSON in
 * SharedPreferences, and getPlanModel resolves one for a subscription id from the saved profile
 * type. queryUsageBytes is the central path: it resolves the plan, its free-app groups, the
 * subscriber id and a time window, then sums per-uid buckets. It names each uid, copies usage into
 * the free-app groups and adjusts the device total with those groups. The currentPlanUsage field
 * is shared state, rewritten by queryUsageBytes when a tethering bucket appears and by every call
 * of loadCurrentPlanUsage.
 */
package draletro.neodata.usage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.draletro.deeta.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.PermissionUtils;
import draletro.neodata.PlanMigrator;
import draletro.neodata.SimUtils;
import draletro.neodata.model.AppUsageInfo;
import draletro.neodata.model.DataLimit;
import draletro.neodata.model.DataPlan;
import draletro.neodata.model.HotspotUsage;
import draletro.neodata.model.PlanPair;
import draletro.neodata.model.TrafficUsage;
import draletro.neodata.model.UsageGroup;

public class PlanUsageTracker {
    /**
     * Stored as passed in, not reduced to the application context; used for string resources,
     * system services, the package manager and each new HotspotUsage.
     */
    private Context context;

    /**
     * Holds the plan JSON entries, the single-plan entry and the saved profile type read by
     * getPlanModel and loadPlanPair.
     */
    private SharedPreferences prefs;
    /**
     * Last hotspot usage seen; it is replaced, not accumulated, each time it is written.
     */
    private HotspotUsage currentPlanUsage;

    public PlanUsageTracker(Context context) {
        // The application context is used for the preferences.
        this.prefs = context.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        this.context = context;
    }


    /**
     * @param dataPlan plan whose usage is measured
     * @return Usage Percentage of current plan
     */
    public double getUsagePercent(DataPlan dataPlan) {
        boolean isUnlimitedData = dataPlan.isUnlimitedData();
        boolean isPerDaySet = dataPlan.isPerdaySet();

        // An unlimited plan without a per-day limit reports a full 100 and skips the stats query
        // entirely.
        if (isUnlimitedData && !isPerDaySet) {
            return 100.00;
        }

        // A per-day limit is measured against today's usage, the span UsageFragment shows.
        long currentUsage = queryUsageBytes(dataPlan.getSubscription_id(), isPerDaySet);
        long dataAmount = dataPlan.getRaw_data_amount();
        // A zero plan amount returns 0 and so avoids division by zero.
        if (dataAmount == 0) return dataAmount;

        // The multiplication happens in long before the division, e.g. 750 used of 3000 bytes
        // gives 75000 / 3000 = 25.0; without phone permission the usage is -1, giving a small
        // negative result.
        double usagePercent = (double) (currentUsage * 100) / dataAmount;
        // The threshold check gets the percent truncated to int, so 99.9 is passed as 99.
        new UsageNotifier().checkThreshold(context, (int)usagePercent);
        return usagePercent;
    }

    public boolean isHotspotEnabled(int subId){

        DataPlan dataPlan = getPlanModel(subId);
        // Reads the flag from whichever plan getPlanModel resolves for this subscription id.
        return dataPlan.isHotspotSet();
    }

    public boolean isUnlimited(int subId) {
        DataPlan dataPlan = getPlanModel(subId);
        return dataPlan.isUnlimitedData();
    }
    /**
     * Same branching as getDaysLeftLabel, but resolves the plan from the subscription id first.
     */
    public String getDaysLeftLabelById(int subId) {
        DataPlan dataPlan = getPlanModel(subId);
        int daysUntilReset = getDaysUntilReset(dataPlan);
        String label = "";
        // Prepaid: more than one day is formatted, 1 is tomorrow, 0 is today, and the -1 that
        // getDaysUntilReset gives once the end date has passed is expired.
        if (dataPlan.getPlan_type() == Constants.PLAN_TYPE_PREPAID) {
            if (daysUntilReset > 1) {
                label = String.format(Locale.US,context.getString(R.string.prepaid_title_days_left), daysUntilReset);
            } else if (daysUntilReset == 1) {
                label = context.getString(R.string.prepaid_title_tomorrow);
            } else if (daysUntilReset == 0) {
                label = context.getString(R.string.prepaid_title_today);
            } else {
                label = context.getString(R.string.prepaid_title_expired);
            }
        } else {
            // For a custom postpaid cycle the day count is truncated, so a reset 5 hours away
            // gives 0 and is labelled as tomorrow.
            if (dataPlan.getCycle_type() == Constants.PLAN_CYCLE_CUSTOM) {
                if (daysUntilReset == 0) {
                    label = context.getString(R.string.BillDateTomorrow);
                } else {
                    label = String.format(Locale.US, context.getString(R.string.BillDateInXdays), daysUntilReset);
                }
            } else {
                // Monthly cycles never give 0 here: a day before the bill date gives at least 1,
                // and otherwise the count runs to next month's bill date.
                if (daysUntilReset == 1) {
                    label = context.getString(R.string.BillDateTomorrow);
                } else {
                    label = String.format(Locale.US, context.getString(R.string.BillDateInXdays), daysUntilReset);
                }
            }
        }
        return label;
    }

    public String getDaysLeftLabel(DataPlan dataPlan) {
        int daysUntilReset = getDaysUntilReset(dataPlan);
        String label = "";
        // Prepaid values map as in getDaysLeftLabelById: above 1 formatted, 1 tomorrow, 0 today,
        // negative expired.
        if (dataPlan.getPlan_type() == Constants.PLAN_TYPE_PREPAID) {
            if (daysUntilReset > 1) {
                label = String.format(Locale.US, context.getString(R.string.prepaid_title_days_left), daysUntilReset);
            } else if (daysUntilReset == 1) {
                label = context.getString(R.string.prepaid_title_tomorrow);
            } else if (daysUntilReset == 0) {
                label = context.getString(R.string.prepaid_title_today);
            } else {
                label = context.getString(R.string.prepaid_title_expired);
            }
        } else {
            // Custom postpaid cycles label 0 as tomorrow because the remaining time is truncated
            // to whole days.
            if (dataPlan.getCycle_type() == Constants.PLAN_CYCLE_CUSTOM) {
                if (daysUntilReset == 0) {
                    label = context.getString(R.string.BillDateTomorrow);
                } else {
                    label = String.format(Locale.US, context.getString(R.string.BillDateInXdays), daysUntilReset);
                }
            } else {
                if (daysUntilReset == 1) {
                    label = context.getString(R.string.BillDateTomorrow);
                } else {
                    label = String.format(Locale.US, context.getString(R.string.BillDateInXdays), daysUntilReset);
                }
            }
        }
        return label;
    }

    public ByteUnit getDataUnitFor(int subId) {
        // Runs a full cycle query just to choose the unit; getUsageInUnits then queries a second
        // time.
        return ByteUnit.fromBytes(queryUsageBytes(subId));
    }



    /**
     * Returns the uids ordered by total usage, largest first; the result is only iterated, never
     * looked up by key.
     */
    private TreeMap<Integer,TrafficUsage> sortByUsage(Map<Integer,TrafficUsage> inputMap){
        UsageComparator comparator = new UsageComparator(inputMap);
        //TreeMap is a map sorted by keys.
        //Therefore our modified comparator (sort by values)
        //has to be passed to the constructor.
        TreeMap<Integer,TrafficUsage> sortedMap = new TreeMap<>(comparator);
        // Because the comparator never reports two keys equal, uids with identical totals stay as
        // separate entries rather than being merged.
        sortedMap.putAll(inputMap);
        return sortedMap;
    }


    /**
     * Copies the usage info to every free app entry with the given package name. */
    private void copyInfoToMatchingApp(String packageName, AppUsageInfo info, ArrayList<UsageGroup> freeAppsGroups){
        // A package listed in several groups gets the values in each of them; a package that is in
        // no group is ignored.
        for (UsageGroup group:freeAppsGroups){
            for (AppUsageInfo freeApp:group.getFreeAppsList()){
                if (freeApp.getPackageName().equals(packageName)){
                    freeApp.copyInfoValues(info);
                }
            }
        }
    }

    /**
     * Builds one UsageGroup per DataLimit in the JSON array, with an AppUsageInfo placeholder per
     * package that copyInfoToMatchingApp fills in later.
     */
    private ArrayList<UsageGroup> parseFreeAppGroups(String freeAppsJson){
        if (freeAppsJson!=null) {
            // java object of json string
            DataLimit[] limits = (new Gson()).fromJson(freeAppsJson, DataLimit[].class);
            ArrayList<UsageGroup> freeAppsInGroup = new ArrayList<>();
            for(DataLimit limit: limits){
                UsageGroup group = new UsageGroup();
                group.setDataLimit(limit.getDataLimit());
                group.setUnlimitedData(limit.isUnlimitedData());

                for (String packageName: limit.getPackages()){
                    AppUsageInfo info = new AppUsageInfo();
                    info.setPackageName(packageName);
                    group.addModel(info);
                }
                freeAppsInGroup.add(group);
            }

            return freeAppsInGroup;
        }
        // A plan without free-app JSON yields an empty list, so both group sums below contribute
        // 0.
        return new ArrayList<>();
    }

    private long sumTotalGroupUsage(ArrayList<UsageGroup> grp){
        // An empty list returns 0, which is the same value the loop would give.
        if (grp.isEmpty()) return 0;
        long sum = 0;
        for (UsageGroup g:grp){
            sum+=g.getTotalGroupUsage();
        }
        return sum;
    }

    private long sumGroupUsage(ArrayList<UsageGroup> grp){
        if (grp.isEmpty()) return 0;
        long sum = 0;
        for (UsageGroup g:grp){
            sum+=g.getGroupUsage();
        }
        return sum;
    }

    private long queryUsageBytes(int subID){
        // Uses the plan's whole cycle window rather than today's.
        return queryUsageBytes(subID, false);
    }

    private long queryUsageBytes(int subID, boolean today){
        // Without phone-state permission the result is -1, returned before any plan or stats
        // lookup.
        if(!PermissionUtils.hasPhoneStatePermission(context)){
            return -1;
        }
        DataPlan dataPlan = getPlanModel(subID);
        PackageManager pm = context.getPackageManager();
        String freeApps = dataPlan.getFreeApps();
        ArrayList<UsageGroup> freeAppsGroup = parseFreeAppGroups(freeApps);

        // May be null, for example above API 28, and is passed to the stats queries as is.
        String subscriberId = getSubscriberId(context, subID);

        NetworkStats networkStats;
        TrafficUsage bucketUsage;
        long packageUsage;
        long totalUsage = 0;
        // Collects usage per uid, because the summary can return several buckets with the same
        // uid.
        Map<Integer, TrafficUsage> usageMap = new HashMap<>();

        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

        // With today set the window runs from local midnight to now; otherwise it is the plan's
        // cycle start and end.
        long startTime = today ? getStartOfDayMillis() : getCycleStartMillis(dataPlan);
        long endTime = today ? now() : getCycleEndMillis(dataPlan);

        try {
            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE,subscriberId,startTime,endTime);
            // The first bucket is read before hasNextBucket is checked, so one getNextBucket call
            // always happens.
            do {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();

                networkStats.getNextBucket(bucket);
                int uid = bucket.getUid();
                // App uids, root and tethering (-5)
                if ( (uid >= Process.FIRST_APPLICATION_UID && uid <= Process.LAST_APPLICATION_UID) || uid == Process.ROOT_UID || uid == NetworkStats.Bucket.UID_TETHERING ) {
                    long rxBytes = bucket.getRxBytes();
                    long txBytes = bucket.getTxBytes();
                    packageUsage = rxBytes + txBytes;
                    bucketUsage = new TrafficUsage(packageUsage,rxBytes,txBytes);

                    // An existing entry is updated in place; the put stores the same object again.
                    if (usageMap.containsKey(uid)){
                        TrafficUsage existingUsages = usageMap.get(uid);
                        existingUsages.addUsage(packageUsage,rxBytes,txBytes);
                        usageMap.put(uid,existingUsages);
                    } else {
                        usageMap.put(uid,bucketUsage);
                    }
                }
            } while (networkStats.hasNextBucket());
            networkStats.close();

            // Walks the uids in descending usage order, so the AppUsageInfo objects are built from
            // the largest user down.
            for (Map.Entry<Integer,TrafficUsage> entry:sortByUsage(usageMap).entrySet()){
                String packageName, appName;
                appName = null;
                AppUsageInfo info = new AppUsageInfo();
                int uid = entry.getKey();

                // Get package names for uid
                packageName = pm.getNameForUid(uid);
                if (packageName == null) {
                    // Use readable names for uids without a package
                    if (uid == Process.ROOT_UID) {
                        appName = "Android OS";
                    } else if (uid == NetworkStats.Bucket.UID_TETHERING) {
                        appName = "Tethering & portable hotspot";
                    } else {
                        appName = "Name not found";
                    }
                    // Uids without a package use their readable label as both package name and app
                    // name, so the label lookup below is skipped.
                    packageName = appName;
                }

                long tx = entry.getValue().getTxUsage();
                long rx = entry.getValue().getRxUsage();
                long total = entry.getValue().getTotalUsage();
                // Example: "com.google.uid.shared:10013" becomes "com.google.uid.shared", which
                // the next check then names.
                packageName = packageName.split(":")[0];
                if (packageName.equalsIgnoreCase("com.google.uid.shared")){
                    appName = "Google Play Services";
                }

                try {
                    // The label is looked up only when no readable name has been set above.
                    if (appName == null)
                        appName = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    appName = packageName; //If we can't get the application info, set the name to package name
                    e.printStackTrace();
                }

                // Set usage info to package list
                info.setPackageName(packageName);
                info.setAppName(appName);
                info.setUploadDataUsage(tx);
                info.setDownloadDataUsage(rx);
                info.setTotalDataUsage(total);
                // Fills matching free-app entries, so the group sums below reflect this window's
                // usage.
                copyInfoToMatchingApp(packageName,info,freeAppsGroup);
                // Store current extended hotspot usage here
                if (uid == NetworkStats.Bucket.UID_TETHERING){
                    currentPlanUsage = new HotspotUsage(context, dataPlan);
                    currentPlanUsage.copyInfoValues(info);
                }

            }

            // The device-wide total covers all uids, including those filtered out of the per-uid
            // loop above.
            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,subscriberId,startTime,endTime);
            totalUsage = bucket.getRxBytes() + bucket.getTxBytes();
            // Example: a device total of 1000 with group usage 300 and total group usage 100 gives
            // 1000 - 300 + 100 = 800.
            totalUsage = (totalUsage - sumGroupUsage(freeAppsGroup)) + sumTotalGroupUsage(freeAppsGroup);
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        return totalUsage;
    }
    /**
     * Orders uid keys by their total usage in the given map, largest first.
     */
    class UsageComparator implements Comparator<Integer> {

        Map<Integer,TrafficUsage> usageMap;

        public UsageComparator(Map<Integer,TrafficUsage> usageMap){
            this.usageMap = usageMap;
        }

        @Override
        public int compare(Integer a, Integer b) {
            // Returns -1 when a's total is greater or equal, so larger totals come first and the
            // result is never 0.
            return usageMap.get(a).getTotalUsage() >= usageMap.get(b).getTotalUsage() ? -1 : 1;
        }
    }

    public long now() {
        // Postpaid cycles end at this instant, and day counts and today windows read the clock
        // through here.
        return System.currentTimeMillis();
    }

    public long getStartOfDayMillis() {
        // Local midnight of the current day in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public int getDaysUntilReset(DataPlan dataPlan) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now());
        int day = today.get(Calendar.DAY_OF_MONTH);
        long diff = 0;

        if (dataPlan.getPlan_type() == Constants.PLAN_TYPE_POSTPAID) {
            if (dataPlan.getCycle_type() == Constants.PLAN_CYCLE_CUSTOM) {
                Calendar basecal = Calendar.getInstance();
                long now = basecal.getTimeInMillis();
                long start_date = dataPlan.getStart_date();
                int cycle = dataPlan.getCycle_duration_days();
                basecal.setTimeInMillis(start_date);
                long elapsedMillis = now - start_date;
                // The long factor keeps this in long arithmetic: 30 days is 2,592,000,000 ms,
                // beyond the int range.
                long cycleMillis = cycle * (24 * 60 * 60 * 1000L);
                // elapsedCycles is the number of whole cycles elapsed; a start date in the future
                // leaves it <= 0 and no shift. For example, start Jan 1 with a 30-day cycle on Feb
                // 15 gives 1, and the next reset is Jan 1 + 60 days = Mar 2.
                int elapsedCycles = (int) (elapsedMillis / cycleMillis);
                if (elapsedCycles > 0) {
                    basecal.add(Calendar.DATE, elapsedCycles * cycle);
                    start_date = basecal.getTimeInMillis();
                }

                // One more cycle past the current cycle start gives the next reset.
                basecal.add(Calendar.DATE, cycle);
                diff = basecal.getTimeInMillis() - now;
                // Whole days are truncated, and a reset that is not in the future gives -1.
                return diff > 0 ? (int) TimeUnit.MILLISECONDS.toDays(diff) : -1;
            } else if (dataPlan.getCycle_type() == Constants.PLAN_CYCLE_MONTHLY) {
                int billDate = dataPlan.getPostpaidBilldate();
                // Before the bill day this is a plain day difference, e.g. day 10 with bill date
                // 25 gives 15.
                if (day < billDate) {
                    return billDate - day;
                } else {
                    // On or after the bill day the count runs to next month's bill date, e.g. Mar
                    // 15 with bill date 15 gives 31 days, and Jan 31 with bill date 31 gives 28 in
                    // a non-leap year.
                    long billCycle = today.getTimeInMillis();
                    // billDate is already covered in the conditional
                    today.add(Calendar.MONTH, 1);
                    // Clamped to the month's length as in getCycleStartMillis, so 31 in February
                    // stays in February.
                    today.set(Calendar.DAY_OF_MONTH, Math.min(billDate, today.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    long nextBillCycle = today.getTimeInMillis();
                    diff = nextBillCycle - billCycle;
                    return (int) TimeUnit.MILLISECONDS.toDays(diff);
                }
            }
        } else if (dataPlan.getPlan_type() == Constants.PLAN_TYPE_PREPAID) {
            // Prepaid plans count down to their end date, with -1 once it has passed.
            diff = getCycleEndMillis(dataPlan) - now();
            return diff > 0 ? (int) TimeUnit.MILLISECONDS.toDays(diff) : -1;
        }
        // Plan types or cycle types not handled above report 0.
        return 0;
    }
    public PlanPair loadPlanPair(){
        // A missing entry gives a null string, for which Gson returns null, so either plan in the
        // pair may be null.
        String mainPlanJson = prefs.getString("sp_pl_0",null);
        String secondaryPlanJson = prefs.getString("sp_pl_1", null);

        Gson gson = new Gson();

        DataPlan mainPlan = gson.fromJson(mainPlanJson, DataPlan.class);
        DataPlan secondaryPlan = gson.fromJson(secondaryPlanJson, DataPlan.class);

        return new PlanPair(mainPlan, secondaryPlan);
    }

    public long getCycleEndMillis(DataPlan dataPlan) {
        int planType = dataPlan.getPlan_type();
        if (planType == Constants.PLAN_TYPE_PREPAID) {
            // Prepaid windows end at the plan's end date; postpaid windows end now; any other type
            // gives 0.
            return dataPlan.getEnd_date();
        } else if (planType == Constants.PLAN_TYPE_POSTPAID) {
            return now();
        }
        return 0;

    }

    public String formatDate(long begin, long end) {
        // Only begin is formatted, as day-month-year with the default locale.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(begin);
        Date d = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        return df.format(d);
    }

    public float getUsageInUnits(int subId) {
        ByteUnit unit = getDataUnitFor(subId);
        float used = (float) queryUsageBytes(subId);

        // Float division by the unit's multiplier; usage is queried again here, independently of
        // the query that chose the unit.
        return used / unit.getMultiplier();
    }

    public String formatUsageInUnits(int subId) {
        float usageInUnits = this.getUsageInUnits(subId);
        // Default-locale pattern with up to two fraction digits.
        DecimalFormat fmt = new DecimalFormat();
        fmt.setMaximumFractionDigits(2);
        return fmt.format(usageInUnits);
    }

    /**
     * Sums only the tethering buckets over the plan's cycle and always replaces currentPlanUsage
     * with a new HotspotUsage.
     */
    public HotspotUsage loadCurrentPlanUsage(int subId) {
        DataPlan dataPlan = getPlanModel(subId);
        NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String subscriberId = getSubscriberId(context, subId);

        long startTime = getCycleStartMillis(dataPlan);
        long endTime = getCycleEndMillis(dataPlan);


        NetworkStats networkStats;
        TrafficUsage bucketUsage = null;
        long packageUsage;
        try {
            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE,subscriberId,startTime,endTime);
            do {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);

                int uid = bucket.getUid();
                // Every other uid is ignored; several tethering buckets are added into one
                // TrafficUsage.
                if ( uid == NetworkStats.Bucket.UID_TETHERING) {
                    long rxBytes = bucket.getRxBytes();
                    long txBytes = bucket.getTxBytes();
                    packageUsage = rxBytes + txBytes;
                    if (bucketUsage == null) {
                        bucketUsage = new TrafficUsage(packageUsage,rxBytes,txBytes);
                    } else {
                        bucketUsage.addUsage(packageUsage,rxBytes,txBytes);
                    }
                }
            } while (networkStats.hasNextBucket());
            networkStats.close();
        } catch (RemoteException | NullPointerException e) {
            e.printStackTrace();
        }
        currentPlanUsage = new HotspotUsage(context, dataPlan);
        if(bucketUsage != null) {
            currentPlanUsage.setUploadDataUsage(bucketUsage.getTxUsage());
            currentPlanUsage.setDownloadDataUsage(bucketUsage.getRxUsage());
            currentPlanUsage.setTotalDataUsage(bucketUsage.getTotalUsage());
        } else {
            currentPlanUsage.setUploadDataUsage(0);
            currentPlanUsage.setDownloadDataUsage(0);
            currentPlanUsage.setTotalDataUsage(0);
        }
        return currentPlanUsage;
    }

    public String formatPercent(double percent) {
        // One fraction digit, e.g. 42.06 formats as "42.1%".
        DecimalFormat fmt = new DecimalFormat();
        fmt.setMaximumFractionDigits(1);
        return fmt.format(percent) + "%";
    }

    public DataPlan getPlanModel(long subID) {
        // READ SAVED PLAN OPTIONS
        int profileType = getSavedProfileType();
        // Profile type 0 or subID -1 reads the single-plan entry. If that entry is absent, the
        // legacy migration runs, and an empty DataPlan is returned when it yields nothing.
        if (profileType == Constants.PROFILE_TYPE_SINGLE || subID == -1) {
            // plan selection not found, load the single plan model
            if (!prefs.contains("sp_pl_sg")) {
                // Migrate from old version
                DataPlan migratedPlan = PlanMigrator.migrateLegacyPlan(context);
                if (migratedPlan == null) {
                    return new DataPlan();
                }
                return migratedPlan;
            }
            // planJson  object of json string
            String planJson = prefs.getString("sp_pl_sg", null);
            if (planJson != null) {
                return (new Gson()).fromJson(planJson, DataPlan.class);
            }
        } else if ((profileType == Constants.PROFILE_TYPE_DUAL) && SimUtils.isAndroidQOrLater()) {
            PlanPair planPair = loadPlanPair();
            return planPair.getMainPlanModel();

        } else {
            // Otherwise the main plan is returned if its subscription id matches, and the
            // secondary plan in every other case.
            PlanPair planPair = loadPlanPair();
            DataPlan mainPlanModel = planPair.getMainPlanModel();
            if (mainPlanModel.getSubscription_id() == subID) {
                return mainPlanModel;
            } else {
                return planPair.getSecondaryPlanModel();
            }
        }
        // Reached only on the single-plan path when the stored entry holds no string.
        return null;
    }

    /**
     * Returns the saved profile type (single or dual plan), 0 when none is saved.
     */
    public int getSavedProfileType() {
        return prefs.getInt("sp_pl_pr_ty", Constants.PROFILE_TYPE_SINGLE);
    }

    /**
     * Start of the window that queryUsageBytes and loadCurrentPlanUsage measure over.
     */
    public long getCycleStartMillis(DataPlan dataPlan) {
        int planType = dataPlan.getPlan_type();
        int planCycle = dataPlan.getCycle_type();
        if (planType == Constants.PLAN_TYPE_PREPAID) {
            return dataPlan.getStart_date();
        }

        if (planType == Constants.PLAN_TYPE_POSTPAID) {
            if (planCycle == Constants.PLAN_CYCLE_MONTHLY) {
                // Postpaid monthly cycle
                int billDate = dataPlan.getPostpaidBilldate();
                Calendar cal = Calendar.getInstance();
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // Before the bill day the cycle began last month, e.g. Mar 10 with bill date 25
                // gives Feb 25 at midnight, while Mar 25 gives Mar 25.
                if (day < billDate) cal.add(Calendar.MONTH, -1);
                int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Clamps the bill date to the month's length, so bill date 31 in February gives
                // the 28th or 29th.
                cal.set(Calendar.DAY_OF_MONTH, billDate > maxDay ? maxDay : billDate);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTimeInMillis();
            } else if (planCycle == Constants.PLAN_CYCLE_CUSTOM) {
                Calendar basecal = Calendar.getInstance();
                long now = basecal.getTimeInMillis();
                long start_date = dataPlan.getStart_date();
                int cycle = dataPlan.getCycle_duration_days();
                basecal.setTimeInMillis(start_date);
                long elapsedMillis = now - start_date;
                long cycleMillis = cycle * (24 * 60 * 60 * 1000L);
                // Same whole-cycle shift as getDaysUntilReset: start Jan 1 with a 30-day cycle on
                // Feb 15 gives Jan 31, and a future start date is returned unchanged.
                int elapsedCycles = (int) (elapsedMillis / cycleMillis);
                if (elapsedCycles > 0) {
                    basecal.add(Calendar.DATE, elapsedCycles * cycle);
                    start_date = basecal.getTimeInMillis();
                }
                return start_date;
            }
        }
        // Unknown plan or cycle types give 0, the epoch start.
        return 0;
    }


    @SuppressLint("NewApi")
    public String getSubscriberId(Context context, int subId) {
        /*
         * Gets the TelephonyManager for the given subscription and reads its
         * subscriber id, which identifies the user on the mobile network and
         * is used to query the cellular data usage of that subscription.
         */
        int profileType = getSavedProfileType();
        // API 23 reaches TelephonyManager.getSubscriberId(int) by reflection. API 24-28 use
        // createForSubscriptionId, and above 28 the result is always null, which is then passed on
        // to the stats queries.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Without READ_PHONE_STATE the result is null and the user gets a toast.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // The usage screens call this on a background thread, so the toast is posted to
                // the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Phone permission not granted", Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The single profile reads the default subscription's id.
            if (profileType == Constants.PROFILE_TYPE_SINGLE) {
                return telephonyManager.getSubscriberId();
            }
            Class clazz = null;
            try {
                // Each reflection step only prints its checked exception and leaves its value
                // null.
                clazz = Class.forName("android.telephony.TelephonyManager");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            Method getSubscriberIdMethod = null;
            try {
                getSubscriberIdMethod = clazz.getMethod("getSubscriberId", int.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            String subscriberID = null;
            try {
                // Calls the per-subscription getSubscriberId(int) on the default manager.
                subscriberID = (String) getSubscriberIdMethod.invoke(telephonyManager, subId);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return subscriberID;
        }
        // API 24 to 28 use the same permission check as the branch above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Phone permission not granted", Toast.LENGTH_SHORT).show();
                    }
                });
                return null;
            }

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // single plan
            if (profileType == Constants.PROFILE_TYPE_SINGLE) {
                return telephonyManager.getSubscriberId();
            }
            // createForSubscriptionId gives a manager bound to subId, whose getSubscriberId reads
            // that subscription.
            return telephonyManager.createForSubscriptionId(subId).getSubscriberId();
        }
        return null;
    }

    public String formatUsageWithUnit(int subId) {
        // Queries the full cycle, picks a unit from the byte count, divides by its multiplier and
        // appends the unit's constant name.
        long usageBytes = queryUsageBytes(subId);
        ByteUnit unit = ByteUnit.fromBytes(usageBytes);
        DecimalFormat fmt = new DecimalFormat();
        fmt.setMaximumFractionDigits(2);
        double usageInUnits = (double) usageBytes / unit.getMultiplier();
        return fmt.format(usageInUnits) + " " + unit.name();
    }

    public String formatBytesWithUnit(long usageBytes) {
        // Same formatting as formatUsageWithUnit for a byte count given directly, without any
        // query.
        ByteUnit unit = ByteUnit.fromBytes(usageBytes);
        DecimalFormat fmt = new DecimalFormat();
        fmt.setMaximumFractionDigits(2);
        double usageInUnits = (double) usageBytes / unit.getMultiplier();
        return fmt.format(usageInUnits) + " " + unit.name();
    }

    public double getPercent(long num, long denom) {
        // A zero denominator gives 0; otherwise e.g. 250 of 1000 gives 25000 / 1000 = 25.0,
        // multiplied in long before dividing.
        if (denom == 0) return denom;
        return (double) (num * 100) / denom;
    }
}
