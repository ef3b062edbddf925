/*
 * Stateless checks for the permissions the app relies on: runtime grants for location and phone
 * state, the usage-stats app op, and overlay drawing. Each method only reads the current state and
 * requests nothing.
 */
package draletro.neodata;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public class PermissionUtils {
    public static boolean hasLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }
    public static boolean hasPhoneStatePermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED);
    }
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports the op mode without throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT and MODE_IGNORED both yield false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
    public static boolean canDrawOverlays(Context context) {
        // Below API 23, overlay access is granted at install time, so the initial true stands.
        boolean canDrawOverlays = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                canDrawOverlays = true;
            }else  {
                canDrawOverlays = false;
            }
        }
        return canDrawOverlays;
    }

}
