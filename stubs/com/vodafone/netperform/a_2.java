/*
 * Stand-in for the measurement SDK's entry point (not in this tree): the members App and
 * UsageNotificationService call. Until the SDK parts under app.* are joined to it, it keeps its
 * own state only: the configuration taken and whether it runs.
 */
package com.vodafone.netperform;

import android.content.Context;

public class a_2 {
    private static String configName;
    private static boolean running;

    private final String cfgName;

    public a_2(Context context, String cfgName) {
        this.cfgName = cfgName;
    }

    /** Takes this configuration file name as the one to run with. */
    public void c() {
        configName = cfgName;
    }

    /** Starts measuring and tells the listener. */
    public static void i(b_2 listener) {
        running = true;
        listener.e(b_2.a_2.STARTED);
    }

    /** Whether measuring runs. */
    public static boolean e() {
        return running;
    }

    /** Whether settings hold measuring back; this stand-in has no settings. */
    public static boolean d() {
        return false;
    }
}
