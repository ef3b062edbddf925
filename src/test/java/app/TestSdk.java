package app;

import app.calls.log.Monitor;

import com.vodafone.netperform.a_2;
import com.vodafone.netperform.b_2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Starts the SDK as the app does (its asset, then a_2.i) after forgetting an earlier test's run.
 */
public final class TestSdk {
    public static void reset() {
        ReflectionHelpers.setStaticField(Monitor.class, "instance", null);
        ReflectionHelpers.setStaticField(Monitor.class, "settings", null);
        ReflectionHelpers.setStaticField(a_2.class, "settings", null);
    }

    public static void start() {
        reset();
        new a_2(RuntimeEnvironment.getApplication(), "netperform_android_2019102401_lzsdk_ext_v600.cfg").c();
        a_2.i((b_2) Proxy.newProxyInstance(b_2.class.getClassLoader(), new Class<?>[]{b_2.class}, (p, m, args) -> null));
    }
}
