/*
 * Measures download throughput as one WorkerTask. After connecting it marks four timestamps with
 * the received-byte counter, then reads the body block by block, times each read into the shared
 * sample buffer, and asks the collector to check its limits after each block. The loop ends when
 * the task is cancelled, the collector is finished, or the body runs out; in the last case a
 * data-limit result records the bytes read and the announced length.
 */
package app.speedtest.collector;

import android.net.TrafficStats;

import app.device.SystemStats;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.List;
import java.util.Set;

/**
 * Reads the body of an HTTP GET in blocks of 131072 bytes.
 */
final class DownloadThread extends WorkerTask {
    /**
     * 32 * 4096 = 131072 bytes per read call, though a read may return fewer.
     */
    static final int BLOCK_SIZE = 32 * 4096;

    DownloadThread(ThroughputCollector collector, ThroughputCollector.SampleBuffer buffer, String url,
                   List<String> traceLog, Set<InetAddress> addresses, List<TestResult> results) {
        super("DL", collector, buffer, url, traceLog, addresses, results);
    }

    @Override
    long trafficBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    @Override
    int measure(HttpURLConnection connection) throws IOException {
        connection.connect();
        markTimestamp(1);
        // Timestamp 2 follows receipt of the status line.
        int code = connection.getResponseCode();
        markTimestamp(2);
        // A non-200 status is returned as is, so run reports it with an HTTP message and no bytes
        // are measured.
        if (code != HttpURLConnection.HTTP_OK)
            return code;
        InputStream in = connection.getInputStream();
        markTimestamp(3);
        byte[] block = new byte[BLOCK_SIZE];
        markTimestamp(4);
        while (!isStopped()) {
            long start = SystemStats.getMonotonicTime();
            // Each read is timed on the monotonic clock; e.g. 65536 bytes in 20 ms adds one sample
            // of that size.
            int n = in.read(block, 0, BLOCK_SIZE);
            long end = SystemStats.getMonotonicTime();
            if (n < 0) {
                // The whole file was read before the collector's limits were reached.
                TestResult result = new TestResult(TestResult.StopReason.DATA_LIMIT_REACHED);
                // getContentLength is -1 when the server sent no length.
                result.setValues(buffer.totalBytes, connection.getContentLength());
                results.add(result);
                break;
            }
            buffer.add(start, end, n);
            // Lets the collector judge the new sample; once it is finished, isStopped ends this
            // loop and that of every worker sharing it.
            collector.updateLimits();
        }
        return 0;
    }
}
