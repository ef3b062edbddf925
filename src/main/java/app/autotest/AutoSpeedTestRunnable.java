/*
 * Runs one download and then one upload measurement. onStart chooses servers and the file and byte
 * cap for the current network and starts the download collector. That collector sends its
 * progress, completion and error messages to a private looper, and handleMessage on that looper
 * chains the upload after a finished download. Both speeds and reports go into the task log. end
 * reports the outcome and stops the looper, while onCancel may cut a measurement short from
 * another thread.
 */
package app.autotest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import app.calls.log.Monitor;
import app.speedtest.SpeedTestConfig;
import app.speedtest.collector.ThroughputCollector;
import app.speedtest2.ServerSelector;

import com.vodafone.netperform.speedtest.SpeedAggregation;

import java.lang.ref.WeakReference;

/**
 * One download and then one upload measurement with the running SDK's speed-test settings: the
 * servers for the network's country code, the streams and the byte caps of the current network
 * kind. The speeds and reports go into the task's AutoSpeedTestLog.
 */
class AutoSpeedTestRunnable extends AutoTestRunnable implements TaskCallback, Handler.Callback {

    /**
     * Download messages use the 100s and upload messages the 200s; handleMessage treats any other
     * what as handled and does nothing with it.
     */
    private static final int MSG_DL_PROGRESS = 101;
    private static final int MSG_DL_DONE = 102;
    private static final int MSG_DL_ERROR = 103;
    private static final int MSG_UL_PROGRESS = 201;
    private static final int MSG_UL_DONE = 202;
    private static final int MSG_UL_ERROR = 203;

    private final TaskListener listener;
    private final AutoTestTask task;

    /**
     * The settings, servers and handler are set once in onStart and reused for the upload, so both
     * measurements use the same servers and looper.
     */
    private SpeedTestConfig config;
    private ServerSelector selector;
    private Handler handler;
    private ThroughputCollector collector;
    /**
     * Read once in onStart, so the upload picks its cap from the same network kind as the
     * download, even if the network changes in between.
     */
    private boolean wifi;
    private boolean lte;

    AutoSpeedTestRunnable(TaskListener listener, AutoTestTask task) {
        super(listener, task);
        this.listener = listener;
        this.task = task;
        // The weak reference lets this runnable be reached as a callback without that reference
        // keeping it alive.
        callbackRef = new WeakReference<TaskCallback>(this);
    }

    @Override
    public void onStart() {
        listener.onTaskStarted(task);

        config = Monitor.getSettings().getStConfig();
        selector = new ServerSelector(config);
        selector.selectServers();
        readNetworkKind();

        handlerThread = new HandlerThread("AutoSpeedTestRunnable");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);

        // Wi-Fi wins over LTE, and anything else, including no active network, falls to the "Etc"
        // file and cap.
        String file = wifi ? config.getDlFileWifi() : (lte ? config.getDlFileCell4g() : config.getDlFileCellEtc());
        int capMb = wifi ? config.getDlMaxWifiMb() : (lte ? config.getDlMaxCell4gMb() : config.getDlMaxCellEtcMb());
        collector = new ThroughputCollector(handler, config.getDlStreams(), SpeedAggregation.SKIP_BEST10_WORST30, true);
        // The shift turns megabytes into bytes, e.g. 50 << 20 = 52,428,800; caps below 2048 MB
        // keep that within int range.
        collector.startDownload(selector.getSelectedDownlink().getUrl() + file, capMb << 20);
    }

    private void readNetworkKind() {
        ConnectivityManager cm = (ConnectivityManager) Monitor.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        wifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        // On Wi-Fi the LTE test is not used, since the Wi-Fi case is chosen first.
        lte = info != null && info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Without an AutoSpeedTestLog the speeds and reports are dropped, but the measurement
        // still goes on to the upload and the end.
        AutoSpeedTestLog log = task.log instanceof AutoSpeedTestLog ? (AutoSpeedTestLog) task.log : null;
        switch (msg.what) {
            case MSG_DL_PROGRESS:
            case MSG_UL_PROGRESS:
                listener.onTaskProgress(task);
                break;

            case MSG_DL_DONE:
            case MSG_DL_ERROR:
                if (log != null) {
                    // The speed and report are read even after an error, so a partial download is
                    // still logged before the task is aborted.
                    log.downloadKbps = collector.speedTrimmed30();
                    collector.writeReport(log.report);
                }
                if (msg.what == MSG_DL_ERROR) {
                    end(false, collector.maxErrorCode() + " " + collector.lastErrorMessage());
                } else {
                    int capMb = wifi ? config.getUlMaxWifiMb() : (lte ? config.getUlMaxCell4gMb() : config.getUlMaxCellEtcMb());
                    // The download collector is read above before it is replaced here. Later
                    // upload messages then read this upload collector, and they arrive on the same
                    // handler.
                    collector = new ThroughputCollector(handler, config.getUlStreams(), SpeedAggregation.SKIP_BEST10_WORST30, false);
                    collector.startUpload(selector.getSelectedUplink().getUrl(), capMb << 20);
                }
                break;

            case MSG_UL_DONE:
            case MSG_UL_ERROR:
                if (log != null) {
                    log.uploadKbps = collector.speedTrimmed30();
                    collector.writeReport(log.report);
                }
                if (msg.what == MSG_UL_ERROR) {
                    end(false, collector.maxErrorCode() + " " + collector.lastErrorMessage());
                } else {
                    end(true, "OK");
                }
                break;
        }
        return true;
    }

    private void end(boolean finished, String result) {
        // The result is set before the listener is told, so the listener sees it.
        task.log.result = result;
        if (finished) {
            listener.onTaskFinished(task);
        } else {
            listener.onTaskAborted(task);
        }
        handlerThread.quit();
        finish();
    }

    @Override
    public void onCleanup() {
    }

    /**
     * Ends a running measurement; its threads close their connections.
     */
    @Override
    public void onCancel() {
        // The looper goes first, so the collector's closing message starts no upload.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (collector != null) {
            // Null only when onStart has not created a collector yet.
            collector.stop();
        }
    }
}
