package draletro.neodata;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import draletro.neodata.model.DataPlan;
import host.NetworkStatsHost;

/**
 * An install as the setup path leaves it (plans saved under the Constants keys, permissions and
 * usage access granted), with apps installed and traffic set; the app's AsyncTasks run on one
 * background thread.
 */
public final class Install {
    public static final long MB = 1024L * 1024L;
    private static ExecutorService background;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences(Constants.SHAREDPREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /** A postpaid plan with a monthly cycle billed on the 1st. */
    public static DataPlan plan(String carrier, long bytes) {
        DataPlan plan = new DataPlan();
        plan.setCarrier(carrier);
        plan.setRaw_data_amount(bytes);
        plan.setPostpaidBilldate(1);
        return plan;
    }

    public static DataPlan single(DataPlan plan) {
        prefs().edit().putInt(Constants.SP_PLAN_PROFILE_TYPE, Constants.PROFILE_TYPE_SINGLE)
                .putString(Constants.SP_PLAN_SINGLE, new Gson().toJson(plan))
                .putBoolean(Constants.SP_CONFIG_COMPLETE, true).commit();
        permit(true);
        return plan;
    }

    public static void pair(DataPlan main, DataPlan secondary) {
        prefs().edit().putInt(Constants.SP_PLAN_PROFILE_TYPE, Constants.PROFILE_TYPE_DUAL)
                .putString(Constants.SP_PLAN_MAIN, new Gson().toJson(main))
                .putString(Constants.SP_PLAN_SEC, new Gson().toJson(secondary))
                .putBoolean(Constants.SP_CONFIG_COMPLETE, true).commit();
        permit(true);
    }

    public static void permit(boolean usageAccess) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(),
                usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** An app with a launcher activity and an icon; a null label shows the package name. */
    public static void installApp(int uid, String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packageManager = shadowOf(app().getPackageManager());
        packageManager.installPackage(info);
        packageManager.setNameForUid(uid, packageName);
        packageManager.setApplicationIcon(packageName, new ColorDrawable(Color.RED));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /** Mobile traffic of one app uid, received now. */
    public static void mobile(int uid, long bytes) {
        NetworkStatsHost.addTraffic(uid, ConnectivityManager.TYPE_MOBILE, bytes, 0, System.currentTimeMillis());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Call before starting screens: AsyncTasks then run on one background thread. */
    public static void backgroundTasks() {
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Waits for the background tasks and runs what they posted to the main thread. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            background.submit(() -> { }).get();
            idle();
        }
    }

    /** Lays a list out 1080 px wide, so it binds its rows. */
    public static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts shown under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return result;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }
}
