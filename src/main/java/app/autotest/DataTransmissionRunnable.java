/*
 * Sends the auto-test log and the stored tags as one POST to the store URL from the SDK settings.
 * It counts each attempt as a success or a failure in the saved transmission figures. onStart does
 * all the work on its calling thread, through send. onCancel may disconnect the connection of a
 * send still in progress from another thread.
 */
package app.autotest;

import app.calls.log.Monitor;
import app.device.SystemStats;
import app.prefs.AppPrefs;
import app.prefs.TransmissionStats;
import app.util.SdkLog;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends what the SDK collected (the auto-test log and the stored tags) to the store URL of the
 * SDK's settings and counts the send in the transmission figures.
 */
class DataTransmissionRunnable extends AutoTestRunnable implements TaskCallback {

    private static final String TAG = "RO.DataTransmission";
    /**
     * Applied to both connecting and reading, so one send can wait about twice this long.
     */
    private static final int TIMEOUT_MS = 30000;

    private final TaskListener listener;
    private final AutoTestTask task;
    /**
     * Volatile because onCancel reads it from another thread than send.
     */
    private volatile HttpURLConnection connection;

    DataTransmissionRunnable(TaskListener listener, AutoTestTask task) {
        super(listener, task);
        this.listener = listener;
        this.task = task;
        callbackRef = new WeakReference<TaskCallback>(this);
    }

    @Override
    public void onStart() {
        listener.onTaskStarted(task);

        StringBuilder message = new StringBuilder();
        if (Monitor.getSession() != null) {
            // The log comes first and the tags after. A missing session or missing SDK instance
            // leaves its part out, and an empty message is still sent.
            Monitor.getSession().getAutoTestManager().appendLog(message);
        }
        if (Monitor.getInstance() != null) {
            Monitor.getInstance().appendTags(message);
        }

        TransmissionStats stats = AppPrefs.loadTransmissionStats();
        // Every attempt counts, including one that gets no answer.
        stats.txNumber++;
        int code = send(message.toString());
        // Only 2xx is a success, e.g. 200; 404 and the -1 from send count as failures.
        boolean success = code >= 200 && code < 300;
        if (success) {
            stats.txSuccess++;
            AppPrefs.setAutoTestMsgTrans(SystemStats.getCurrentTime());
        } else {
            stats.txFailed++;
        }
        AppPrefs.saveTrafficStats(stats, null);
        // The status is the task's result, e.g. "200", or "-1" without an answer.
        task.log.result = String.valueOf(code);

        if (success) {
            listener.onTaskFinished(task);
        } else {
            listener.onTaskAborted(task);
        }
        finish();
    }

    /**
     * POSTs the message; the HTTP status, or -1 when no answer came.
     */
    private int send(String message) {
        try {
            connection = (HttpURLConnection) new URL(Monitor.getSettings().getStoreServiceUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                // UTF-8 bytes, matching the charset in the Content-Type header.
                out.write(message.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return connection.getResponseCode();
        } catch (Exception e) {
            SdkLog.debug(TAG, "send failed: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public void onCancel() {
        HttpURLConnection current = connection;
        if (current != null) {
            // Disconnecting from here can end a send still in progress; the exception it raises
            // there makes send return -1.
            current.disconnect();
        }
    }
}
