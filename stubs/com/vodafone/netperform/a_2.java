/*
 * Stand-in for the measurement SDK's entry point (not in this tree): the members App and
 * UsageNotificationService call. It reads the SDK's configuration asset into the SDK's settings
 * and starts the SDK parts under app.* (app.calls.log.Monitor) with them.
 */
package com.vodafone.netperform;

import android.content.Context;

import app.calls.log.Monitor;
import app.calls.log.MonitorSettings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class a_2 {
    private static Context appContext;
    private static MonitorSettings settings;

    private final Context context;
    private final String cfgName;

    public a_2(Context context, String cfgName) {
        this.context = context;
        this.cfgName = cfgName;
    }

    /**
     * Reads the configuration asset of this name into the SDK's settings. Throws when it cannot
     * be read or holds a key the settings do not take.
     */
    public void c() {
        MonitorSettings loaded = new MonitorSettings();
        try (InputStream in = context.getAssets().open(cfgName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            if (!loaded.load(new JSONObject(out.toString("UTF-8")))) {
                throw new IllegalArgumentException("Configuration " + cfgName + " holds keys the SDK does not take");
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Configuration " + cfgName + " cannot be read", e);
        }
        appContext = context.getApplicationContext();
        settings = loaded;
    }

    /** Starts measuring with the settings read and tells the listener; throws without settings. */
    public static void i(b_2 listener) {
        if (settings == null) {
            throw new IllegalStateException("The SDK has no configuration");
        }
        Monitor.start(appContext, settings);
        listener.e(b_2.a_2.STARTED);
    }

    /** Whether measuring runs. */
    public static boolean e() {
        return Monitor.isRunning();
    }

    /** Whether the SDK has no settings to measure with. */
    public static boolean d() {
        return settings == null;
    }
}
