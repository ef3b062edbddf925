package app;

import app.calls.log.Monitor;

import com.vodafone.netperform.a_2;
import com.vodafone.netperform.b_2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK as the app does (its asset, then a_2.i) after forgetting an earlier test's run.
 */
public final class TestSdk {
    public static final String CFG = "netperform_android_2019102401_lzsdk_ext_v600.cfg";
    /** The listener calls heard, as "name" or "name:argument". */
    public static final List<String> heard = new ArrayList<>();

    public static void reset() {
        heard.clear();
        ReflectionHelpers.setStaticField(Monitor.class, "instance", null);
        ReflectionHelpers.setStaticField(Monitor.class, "settings", null);
        ReflectionHelpers.setStaticField(a_2.class, "settings", null);
    }

    public static b_2 listener() {
        return (b_2) Proxy.newProxyInstance(b_2.class.getClassLoader(), new Class<?>[]{b_2.class},
                (proxy, method, args) -> heard.add(method.getName() + (args == null ? "" : ":" + args[0])) ? null : null);
    }

    public static void start() {
        reset();
        new a_2(RuntimeEnvironment.getApplication(), CFG).c();
        a_2.i(listener());
    }
}
