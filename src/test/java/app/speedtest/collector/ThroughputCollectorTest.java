/*
 * Runs the collector's download and upload phases against a local com.sun HttpServer and checks
 * the byte counts, speeds, error codes and report text it produces. Each test waits on the codes
 * the collector posts to a handler on its own HandlerThread. The upload handler records what each
 * endpoint received in a second queue. The server, its thread pool and the handler thread are
 * rebuilt for every test and torn down after it, so no run sees another's messages.
 */
package app.speedtest.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.vodafone.netperform.speedtest.SpeedAggregation;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Download, upload and failing runs of ThroughputCollector against a throttled server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ThroughputCollectorTest {
    /**
     * 1 MiB (1,048,576 bytes), the size of the served file and the unit for every byte limit
     * below.
     */
    private static final int FILE = 1 << 20;
    /**
     * Holds every Message.what the collector sends, in arrival order; awaitCode consumes it.
     */
    private final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    /**
     * Holds one line per upload request, "METHOD path bytes", added by the /testfolder/ handler
     * even when the body breaks off.
     */
    private final LinkedBlockingQueue<String> posted = new LinkedBlockingQueue<>();
    private HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HandlerThread thread;
    private Handler handler;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built later from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 1 MB in 16 KB pieces, 10 ms apart
        server.createContext("/file", ex -> {
            ex.sendResponseHeaders(200, FILE);
            try (OutputStream out = ex.getResponseBody()) {
                // Sends 64 pieces of 16,384 bytes with a 10 ms pause after each, so one download
                // lasts at least 640 ms and the collector has time to sample.
                for (int i = 0; i < FILE / 16384; i++) {
                    out.write(new byte[16384]);
                    Thread.sleep(10);
                }
            } catch (Exception ignored) {
            }
        });
        server.createContext("/busy", ex -> {
            // A length of -1 sends no body, so the collector sees only the 503 status.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        server.createContext("/testfolder/", ex -> {
            // reads about 6 MB/s, 64 KB per 10 ms; tells what it got once the body ends or breaks off
            byte[] b = new byte[65536];
            long got = 0;
            try (InputStream in = ex.getRequestBody()) {
                for (int n; (n = in.read(b)) > 0; got += n) {
                    // Sleeps each time the running total crosses a 64 KB boundary: with got =
                    // 60,000 and n = 8,192, the totals divide to 0 and then 1, so it pauses.
                    if ((got + n) / b.length > got / b.length) Thread.sleep(10);
                }
            } catch (InterruptedException ignored) {
            } finally {
                // Placed in finally, so a body cut off by the client is still logged with the
                // bytes received so far.
                posted.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + got);
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        thread = new HandlerThread("collector");
        thread.start();
        // codes.add returns true, so every message counts as handled by the callback.
        handler = new Handler(thread.getLooper(), msg -> codes.add(msg.what));
    }

    @After
    public void tearDown() {
        server.stop(0);
        pool.shutdownNow();
        thread.quit();
    }

    /**
     * Drops other codes until the wanted one arrives, and fails only when no message at all comes
     * for 30 s. Because earlier codes are discarded, awaiting 101 and then 102 requires 102 to
     * arrive after 101.
     */
    private void awaitCode(int code) throws InterruptedException {
        for (Integer c; (c = codes.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (c == code) return;
        }
        throw new AssertionError("no " + code);
    }

    @Test
    public void downloadMeasuresBothThreads() throws Exception {
        ThroughputCollector collector = new ThroughputCollector(handler, 2, SpeedAggregation.SKIP_BEST10_WORST40, true);
        // The 4 MiB limit is above the 2 MiB the two threads can read, so both finish by reaching
        // the end of the file.
        collector.startDownload(base + "/file", 4 * FILE);
        awaitCode(101);
        awaitCode(102);
        assertEquals(2 * FILE, collector.totalBytes());
        assertTrue(collector.speedAll() > 0);
        assertTrue(collector.speedTrimmed40() > 0 && collector.speedTrimmed30() > 0);
        assertEquals(0, collector.maxErrorCode());
        // both threads read the whole file before the byte limit
        assertEquals(2, collector.getResults().size());
        StringBuilder report = new StringBuilder();
        collector.writeReport(report);
        // Expects the mul block with thread count 2 and total 2,097,152, then a dt block, then a
        // TableDL header whose second field is 4, followed by a Delay column.
        assertTrue(report.toString(), report.toString().matches("mul\\{2#\\d+#" + 2 * FILE + "\\|.*\\}dt\\{.+\\}TableDL\\{\\d+#4#0\\|Delay#ms#ui16#.*\\}"));
    }

    @Test
    public void uploadPostsToTheFourEndpoints() throws Exception {
        ThroughputCollector collector = new ThroughputCollector(handler, 4, SpeedAggregation.SKIP_BEST10_WORST30, false);
        // 32 MiB across four threads; a run can end either at the limit or after a second without
        // progress.
        collector.startUpload(base, 32 * FILE);
        awaitCode(201);
        awaitCode(202);
        assertTrue(collector.totalBytes() >= 32 * FILE);
        assertTrue(collector.speedAll() > 0);
        // 202 can come while the server still drains its socket (the collector also ends a run
        // after 1 s without progress), so its count may trail the collector's: each endpoint only
        // has to have received bytes.
        StringBuilder got = new StringBuilder();
        for (int i = 0; i < 4; i++)
            got.append(posted.poll(10, TimeUnit.SECONDS)).append(';');
        for (int i = 1; i <= 4; i++)
            assertTrue(got.toString(), got.toString().matches(".*POST /testfolder/ds3jhgs7_0" + i + "\\.php [1-9]\\d*;.*"));
        StringBuilder report = new StringBuilder();
        collector.writeReport(report);
        // Isolates the TableUL block, drops its closing brace and splits the columns on |.
        // columns[0] starts with "TableUL{", 8 characters long, before the row count.
        String table = report.substring(report.indexOf("TableUL{"));
        String[] columns = table.substring(0, table.length() - 1).split("\\|");
        int rows = Integer.parseInt(columns[0].substring(8, columns[0].indexOf('#')));
        assertEquals("API#bytes#i32", columns[3].substring(0, columns[3].lastIndexOf('#')));
        DataInputStream api = new DataInputStream(new ByteArrayInputStream(
                Base64.decode(columns[3].substring(columns[3].lastIndexOf('#') + 1), Base64.DEFAULT)));
        // The API column decodes to big-endian ints. The first 4 + rows values are skipped (for
        // example 56 bytes for 10 rows), and exactly two more, -1 and -2, must end it.
        api.skipBytes((4 + rows) * 4);
        assertEquals(-1, api.readInt());
        assertEquals(-2, api.readInt());
        assertEquals(0, api.available());
    }

    @Test
    public void refusedOrUnreachableServerEndsWithError() throws Exception {
        ThroughputCollector download = new ThroughputCollector(handler, 2, SpeedAggregation.SKIP_BEST10_WORST40, true);
        // Each download thread gets 503 from /busy. The collector ends with code 103 and keeps
        // that HTTP status as its highest error code.
        download.startDownload(base + "/busy", FILE);
        awaitCode(103);
        assertEquals(503, download.maxErrorCode());
        assertEquals("HTTP 503", download.lastErrorMessage());

        // Binding and then closing a loopback socket yields a port with no listener, so connecting
        // to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        ThroughputCollector upload = new ThroughputCollector(handler, 2, SpeedAggregation.SKIP_BEST10_WORST40, false);
        upload.startUpload("http://127.0.0.1:" + closed.getLocalPort(), FILE);
        awaitCode(203);
        assertEquals(WorkerTask.ERROR_CONNECTION, upload.maxErrorCode());
        assertTrue(upload.lastErrorMessage(), upload.lastErrorMessage().contains("ConnectException"));
    }
}
