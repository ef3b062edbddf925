package draletro.neodata.tools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import draletro.neodata.model.DataPlan;
import host.NetworkStatsHost;

/** Shared set-up for the tools tests: a saved plan, granted access, mobile traffic. */
final class Tools {
    static final long MB = 1024L * 1024L;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    }

    /** A single postpaid plan of the given size, billed monthly on the 1st, with access granted. */
    static DataPlan single(long bytes) {
        DataPlan plan = new DataPlan();
        plan.setCarrier("Carrier");
        plan.setRaw_data_amount(bytes);
        plan.setPostpaidBilldate(1);
        save("sp_pl_sg", plan, 0);
        return plan;
    }

    static void save(String key, DataPlan plan, int profileType) {
        prefs().edit().putInt("sp_pl_pr_ty", profileType).putString(key, new Gson().toJson(plan)).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    /** Mobile traffic of one app uid, received now. */
    static void mobile(int uid, long bytes) {
        NetworkStatsHost.addTraffic(uid, ConnectivityManager.TYPE_MOBILE, bytes, 0, System.currentTimeMillis());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
