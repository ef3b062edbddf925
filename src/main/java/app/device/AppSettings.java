package app.device;

import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.calls.log.Monitor;
import app.services.Device;
import app.telephony.OperatorInfo;

/**
 * What the phone knows of its mobile network.
 */
public class AppSettings {

    /**
     * The signal level, 0 (none or unknown) to 4.
     */
    public static class Signal {
        private final int level;

        Signal(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) Monitor.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static Signal getSignalStrength() {
        SignalStrength strength = Device.getApiLevel() >= Build.VERSION_CODES.P ? telephony().getSignalStrength() : null;
        return new Signal(strength != null ? strength.getLevel() : 0);
    }

    /**
     * The serving network of the given subscription (or of the default one when it is not valid).
     */
    public static OperatorInfo getNetworkInfo(int subscriptionId) {
        TelephonyManager tm = telephony();
        if (Device.getApiLevel() >= Build.VERSION_CODES.N && SubscriptionManager.isValidSubscriptionId(subscriptionId)) {
            tm = tm.createForSubscriptionId(subscriptionId);
        }
        return new OperatorInfo(tm.getNetworkOperator(), tm.getNetworkOperatorName());
    }

    /**
     * The serving network.
     */
    public static OperatorInfo getPrimaryNetwork() {
        return getNetworkInfo(SubscriptionManager.INVALID_SUBSCRIPTION_ID);
    }

    /**
     * The SIM's home network.
     */
    public static OperatorInfo getFallbackNetwork() {
        TelephonyManager tm = telephony();
        return new OperatorInfo(tm.getSimOperator(), tm.getSimOperatorName());
    }
}
