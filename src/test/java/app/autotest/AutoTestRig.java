package app.autotest;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.calls.log.Monitor;
import app.calls.log.MonitorSettings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared by the auto-test tests: the SDK started against a store and speed-test server on
 * 127.0.0.1, the armed alarms, and waiting for the executor's work.
 */
public class AutoTestRig {

    public final HttpServer server;
    private final java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool();
    public final List<String> stored = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the server and the SDK with settings pointing at it. */
    public AutoTestRig() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Services/StoreMessage/", exchange -> {
            stored.add(new String(readAll(exchange.getRequestBody()), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // Paced at 64 KB per 20 ms both ways, so a 1 MB measurement spans several samples.
        server.createContext("/testfolder/", exchange -> {
            byte[] buffer = new byte[65536];
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read(buffer) > 0) {
                    pause();
                }
            }
            boolean get = exchange.getRequestMethod().equals("GET");
            exchange.sendResponseHeaders(200, get ? 48 * buffer.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; get && i < 48; i++) {
                    out.write(buffer);
                    pause();
                }
            } catch (Exception ignored) {
                // the measurement closes its connection once its limit is reached
            }
            exchange.close();
        });
        server.setExecutor(pool);
        server.start();

        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONObject st = new JSONObject().put("core.st.urls", new JSONArray().put("0;" + base + ";0;local"))
                .put("core.st.dl.streams", 1).put("core.st.ul.streams", 1);
        for (String net : new String[]{"wifi", "cell.4g", "cell.etc"}) {
            st.put("core.st.dl.file." + net, "/testfolder/file.bin").put("core.st.dl.mb.max." + net, 1)
                    .put("core.st.ul.mb.max." + net, 1);
        }
        MonitorSettings settings = new MonitorSettings();
        settings.load(new JSONObject().put("core.url.service.store", base + "/Services/StoreMessage/")
                .put("core.st.config", st));
        // The SDK is a process-wide singleton; each test starts it on its own application.
        ReflectionHelpers.setStaticField(Monitor.class, "instance", null);
        Monitor.start(RuntimeEnvironment.getApplication(), settings);
    }

    /** Ends the campaign and the SDK this test started. */
    public void close() {
        AutoTestRig.manager().stop(true);
        ReflectionHelpers.setStaticField(Monitor.class, "instance", null);
        server.stop(0);
        pool.shutdownNow();
    }

    public static AutoTestManager manager() {
        return Monitor.getSession().getAutoTestManager();
    }

    /** An auto_cfg object with tasks given as type, delay in s, duration in s. */
    public static JSONObject autoCfg(boolean sequential, Object... tasks) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < tasks.length; i += 3) {
            list.put(new JSONObject().put("id", i / 3 + 1).put("type", tasks[i])
                    .put("delay_sec", tasks[i + 1]).put("dur_sec", tasks[i + 2]));
        }
        return new JSONObject().put("version", 1).put("sequential", sequential ? 1 : 0).put("tasks", list);
    }

    public static ShadowAlarmManager alarms() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The actions of the armed alarms. */
    public static List<String> armed() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    /** Fires the armed alarm of this task and delivers its broadcast. */
    public static void fire(AutoTestTask task) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(task.getAction())) {
                alarms().fireAlarm(alarm);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm armed for " + task.getAction());
    }

    /** The rows of today's task log CSV, none while it does not exist. */
    public static List<String> csv() throws java.io.IOException {
        String day = new java.text.SimpleDateFormat("yyyy_MM_dd").format(new java.util.Date());
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "AutoTestDump_" + day + ".csv");
        return file.exists() ? java.nio.file.Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }

    /** Waits up to 20 s for the condition, as the tasks run on the controller's pool. */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
