package app.speedtest.collector;

import app.device.SystemStats;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * One measuring connection of a ThroughputCollector. It adds its blocks to its own buffer until the
 * collector is finished or it is cancelled, and reports its end through onThreadError exactly once.
 */
abstract class WorkerTask implements Runnable {
    /**
     * Error code for a connection that failed before or while transferring; HTTP errors report
     * their status code.
     */
    static final int ERROR_CONNECTION = 1;

    final ThroughputCollector collector;
    final ThroughputCollector.SampleBuffer buffer;
    final String url;
    final List<String> traceLog;
    final Set<InetAddress> addresses;
    final List<TestResult> results;
    final String tag;
    volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    WorkerTask(String tag, ThroughputCollector collector, ThroughputCollector.SampleBuffer buffer, String url,
               List<String> traceLog, Set<InetAddress> addresses, List<TestResult> results) {
        this.tag = tag;
        this.collector = collector;
        this.buffer = buffer;
        this.url = url;
        this.traceLog = traceLog;
        this.addresses = addresses;
        this.results = results;
    }

    /**
     * Measures over the connection and returns 0, or the HTTP status when the server refused.
     */
    abstract int measure(HttpURLConnection connection) throws IOException;

    /**
     * The device's total received (download) or sent (upload) bytes.
     */
    abstract long trafficBytes();

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null)
            c.disconnect();
    }

    boolean isStopped() {
        return cancelled || collector.isFinished();
    }

    void markTimestamp(int idx) {
        collector.markTimestamps(idx, SystemStats.getMonotonicTime(), trafficBytes());
    }

    void trace(String line) {
        synchronized (traceLog) {
            traceLog.add(tag + " " + line);
        }
    }

    @Override
    public void run() {
        int error = 0;
        String message = null;
        try {
            markTimestamp(0);
            URL u = new URL(url);
            InetAddress address = InetAddress.getByName(u.getHost());
            synchronized (addresses) {
                addresses.add(address);
            }
            trace(url + " " + address.getHostAddress());
            connection = (HttpURLConnection) u.openConnection();
            if (cancelled)
                return;
            error = measure(connection);
            if (error > 0)
                message = "HTTP " + error;
        } catch (Exception e) {
            // A cancelled task ends by having its connection closed, which is no error.
            if (!cancelled) {
                error = ERROR_CONNECTION;
                message = e.toString();
            }
        } finally {
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
            trace("end " + buffer.totalBytes + " bytes" + (message != null ? ", " + message : ""));
            // one at a time, so that each thread's report counts toward the end of the run
            synchronized (collector) {
                collector.onThreadError(error, message);
            }
        }
    }
}
