/*
 * Measures upload throughput as one WorkerTask by writing a fixed random block into a chunked POST
 * body until cancelled or until the collector is finished, timing each write into the sample
 * buffer. After the loop it closes the body and records two samples of the sent-byte counter, one
 * before and one after reading the response status. It then returns 0 for status 200 and the
 * status otherwise.
 */
package app.speedtest.collector;

import android.net.TrafficStats;

import app.device.SystemStats;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Streams random 1024-byte blocks in the body of an HTTP POST.
 */
final class UploadThread extends WorkerTask {
    static final int BLOCK_SIZE = 1024;

    UploadThread(ThroughputCollector collector, ThroughputCollector.SampleBuffer buffer, String url,
                 List<String> traceLog, Set<InetAddress> addresses, List<TestResult> results) {
        super("UL", collector, buffer, url, traceLog, addresses, results);
    }

    @Override
    long trafficBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    @Override
    int measure(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Chunked mode streams each block out instead of buffering the whole body, whose length is
        // not known in advance.
        connection.setChunkedStreamingMode(BLOCK_SIZE);
        connection.connect();
        markTimestamp(1);
        OutputStream out = connection.getOutputStream();
        markTimestamp(2);
        byte[] block = new byte[BLOCK_SIZE];
        // Filled once with random bytes and resent unchanged on every write.
        new Random().nextBytes(block);
        markTimestamp(3);
        // No separate step lies between timestamps 3 and 4 here, so both mark the same moment.
        markTimestamp(4);
        while (!isStopped()) {
            long start = SystemStats.getMonotonicTime();
            out.write(block);
            long end = SystemStats.getMonotonicTime();
            // Counts the full block as sent once write returns, even though it may still sit in a
            // buffer.
            buffer.add(start, end, BLOCK_SIZE);
            collector.updateLimits();
        }
        // Closing ends the chunked body, after which the status can be read.
        out.close();
        // the two closing rows: body sent, then the server's answer received
        collector.recordSample(SystemStats.getMonotonicTime(), trafficBytes());
        int code = connection.getResponseCode();
        collector.recordSample(SystemStats.getMonotonicTime(), trafficBytes());
        // Any status but 200, e.g. 413, becomes the error code that run reports.
        return code == HttpURLConnection.HTTP_OK ? 0 : code;
    }
}
