/*
 * Starts the app's foreground services when this receiver gets a broadcast, choosing which ones
 * from two flags in the app's private preferences.
 */
package draletro.neodata.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import draletro.neodata.services.FloatIndicatorService;
import draletro.neodata.services.UsageNotificationService;

public class BootReceiver extends BroadcastReceiver {

    private String logTag = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive: ");
        intent.getAction();

        Context appContext = context.getApplicationContext();
        // UsageNotificationService opens this same file name, so both read one shared set of keys.
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        boolean floatActive = prefs.getBoolean("sp_fnactive", false);
        // A missing key counts as on here but as off for the float flag, so with nothing saved
        // only the notification service starts.
        boolean toolNotificationActive = prefs.getBoolean("sp_tool_not_act",true);

        if (floatActive) {
            Intent serviceIntent = new Intent(appContext, FloatIndicatorService.class);
            // From Android O on, a service started this way must call startForeground shortly
            // after, which FloatIndicatorService does in onCreate.
            ContextCompat.startForegroundService(appContext, serviceIntent);
        }
        if (toolNotificationActive) {
            Intent notificationIntent = new Intent(appContext, UsageNotificationService.class);
            ContextCompat.startForegroundService(appContext, notificationIntent);
        }
    }
}
