/*
 * Static telephony helpers that answer questions about the device's SIMs from system services. App
 * uses isMexicanSim to decide whether to start the SDK.
 */
package draletro.neodata;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

public class SimUtils {
    public static int getActiveSimCount(@NonNull Context context) {
        // The subscription count requires READ_PHONE_STATE; without it the call throws
        // SecurityException.
        return SubscriptionManager.from(context).getActiveSubscriptionInfoCount();
    }
    public static String getSimOperatorName(@NonNull Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperatorName();
    }
    public static boolean isAndroidQOrLater() {
        // Greater than P means API 29 (Q) and above.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    }

    public static boolean hasDualSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneCount;
        // getPhoneCount returns 1 for single SIM phones and 2 for dual-SIM phones
        if (telephonyManager != null) {
            phoneCount = telephonyManager.getPhoneCount();
        } else {
            // A missing TelephonyManager is treated as a single-SIM device.
            phoneCount = 1;
        }
        return phoneCount>=2;
    }

    public static boolean isMexicanSim(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // getSimCountryIso returns a lowercase code, so only an exact "mx" matches; any other
            // code, including none, gives false.
            return (telephonyManager.getSimCountryIso().equals("mx"));
        }else {
            return false;
        }
    }


}
