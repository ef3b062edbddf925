/*
 * Application entry point that prepares process-wide state before any other component runs.
 * onCreate stores the application context in a static field and registers six notification
 * channels on API 26 and later. It then starts the measurement SDK only when the SIM's country
 * code is "mx", and finally converts legacy plan preferences through PlanMigrator. The context
 * must be set before the SIM check and the SDK start, because both read it.
 */
package draletro.neodata;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draletro.deeta.R;

public class App extends Application implements com.vodafone.netperform.b_2 {
    /**
     * Application context kept for the whole process. Because it is not an Activity, holding it in
     * a static field keeps no screen alive. It stays null until onCreate assigns it.
     */
    private static Context appContext;

    private void createNotificationChannels() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel names come from string resources so they follow the device language; the
            // system shows them in the app's notification settings.
            String limitAlarmsName = getString(R.string.channel_name_limit_alarms);
            String persistentName = getString(R.string.channel_name_persistent);
            String qualityName = getString(R.string.channel_name_quality);
            String floatName = getString(R.string.channel_name_float);
            // The dual-SIM persistent channel reuses the persistent name with a literal "Dual"
            // prefix and no space, so a name of "Usage" becomes "DualUsage".
            String dualPersistentName = "Dual" + getString(R.string.channel_name_persistent);
            String percentageName = getString(R.string.channel_name_percentage);

            // Importance per channel: HIGH for limit alarms and percentage warnings so they can
            // interrupt, MIN for the two persistent usage channels so they stay quiet, and LOW for
            // quality and float.
            NotificationChannel limitAlarmsChannel = new NotificationChannel(Constants.LIMIT_ALARMS_CHANNEL_ID, limitAlarmsName, NotificationManager.IMPORTANCE_HIGH);
            NotificationChannel persistentChannel = new NotificationChannel(Constants.PERSISTENT_CHANNEL_ID, persistentName, NotificationManager.IMPORTANCE_MIN);
            NotificationChannel qualityChannel = new NotificationChannel(Constants.QUALITY_CHANNEL_ID, qualityName, NotificationManager.IMPORTANCE_LOW);
            NotificationChannel floatChannel = new NotificationChannel(Constants.FLOAT_CHANNEL_ID, floatName, NotificationManager.IMPORTANCE_LOW);
            NotificationChannel dualPersistentChannel = new NotificationChannel(Constants.DUAL_PERSISTENT_CHANNEL_ID, dualPersistentName, NotificationManager.IMPORTANCE_MIN);
            NotificationChannel percentageChannel = new NotificationChannel(Constants.PERCENTAGE_CHANNEL_ID, percentageName, NotificationManager.IMPORTANCE_HIGH);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(limitAlarmsChannel);
            notificationManager.createNotificationChannel(persistentChannel);
            notificationManager.createNotificationChannel(qualityChannel);
            notificationManager.createNotificationChannel(floatChannel);
            notificationManager.createNotificationChannel(dualPersistentChannel);
            notificationManager.createNotificationChannel(percentageChannel);
        }
    }

    /**
     * Starts the SDK with a bundled config file name, and any exception is reported to Crashlytics
     * instead of crashing the app. Debuggable builds then kill their own process, while release
     * builds carry on without the SDK.
     */
    private void initNetperformSdk() {
        try {
            new com.vodafone.netperform.a_2(appContext, "netperform_android_2019102401_lzsdk_ext_v600.cfg").c();
            com.vodafone.netperform.a_2.i(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // FLAG_DEBUGGABLE reflects android:debuggable, which debug builds turn on by default.
            if ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Process.killProcess(Process.myPid());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("App", "onCreate: SDK1Init");
        // Must be assigned before the SIM check and SDK steps, which read appContext.
        appContext = getApplicationContext();
        createNotificationChannels();
        // The SDK runs only for SIMs whose country ISO is "mx". Migration then runs on every
        // launch but writes only when the profile key is missing, so repeated starts leave a
        // migrated file untouched, and its return value is discarded here.
        if(SimUtils.isMexicanSim(appContext)) initNetperformSdk();
        PlanMigrator.migrateLegacyPlan(getApplicationContext());

        Log.d("App", "onCreate: SDK1Init");
    }

    @Override
    public void a() {

    }

    @Override
    public void b() {

    }

    @Override
    public void c() {

    }

    @Override
    public void d() {

    }

    @Override
    public void e(com.vodafone.netperform.b_2.a_2 state) {

    }

    @Override
    public void f() {

    }
}
