/*
 * Gives static access to the API level and to alarm, power, job and Wi-Fi wrappers built over the
 * context the running SDK stores. Each getter makes a new wrapper and looks the context up at call
 * time, so the SDK must already be started.
 */
package app.services;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;

import app.calls.log.Monitor;
import app.services.api.AlarmApi;
import app.services.api.JobSchedulerApi;
import app.services.api.PowerApi;

/**
 * The system services the SDK uses, over the context the running SDK holds.
 */
public class Device {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    private static Context context() {
        return Monitor.getAppContext();
    }

    public static AlarmApi getAlarmApi() {
        return new AlarmProvider(context());
    }

    public static PowerApi getPowerApi() {
        return new PowerProvider(context());
    }

    public static JobSchedulerApi getJobScheduler() {
        return new JobSchedulerProvider(context());
    }

    public static WifiProvider getWifi() {
        return new WifiProvider(context());
    }

    /**
     * The subscription that carries mobile data, or SubscriptionManager.INVALID_SUBSCRIPTION_ID.
     */
    public static int getDataSubscriptionId() {
        // getDefaultDataSubscriptionId exists only from API 24; older devices get the invalid id,
        // which AppSettings.getNetworkInfo treats as the default subscription.
        if (getApiLevel() >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }
        return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
    }
}
