/*
 * Measures download or upload throughput by running several worker tasks in parallel, each
 * appending timed chunks to its own SampleBuffer, while one polling thread cuts those buffers into
 * Samples. startDownload or startUpload resets the shared state, starts the poller and then the
 * workers. Progress percentages reach the poller as Integers on a bounded queue, offered by
 * updateLimits. Each one triggers takeSample and a handler message that carries the progress, a
 * rolling rate and an aggregated speed. A run ends when the DONE marker is queued by stop or
 * onThreadError, or when a one-second poll timeout finds a limit reached; finish then posts a
 * final message and cancels the workers, and the speed getters and writeReport read what was
 * collected.
 */
package app.speedtest.collector;

import android.net.TrafficStats;
import android.os.Handler;
import android.util.Base64;

import app.device.SystemStats;
import app.calls.log.Monitor;
import app.util.IoUtils;
import app.util.SdkLog;
import app.core.util.ResultTable;
import app.util.TimeFormat;

import com.vodafone.netperform.speedtest.SpeedAggregation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ThroughputCollector {
    /**
     * Size of the samples, groupedSamples, timestamps and trafficBytes arrays; onSample and
     * recordSample drop anything past this count.
     */
    private static final int MAX_SAMPLES = 150;
    private static final int THREAD_MAX = 10;
    private static final int MEASURE_DURATION_MS = 10000;
    /**
     * Hard stop of 20000 ms, checked against the monotonic start time in pollSamples even when
     * neither limit in Limits is reached.
     */
    private static final int MEASURE_DURATION_MAX_MS = MEASURE_DURATION_MS + 10000;
    /**
     * Upload passes this as minDuration to averageSpeedWindow, so a window shorter than 750 ms is
     * divided as if it lasted 750 ms.
     */
    private static final int APPLES_TO_APPLES_MS = 750;
    private static final String BASE_PHP = "ds3jhgs7";
    private static final String UPLOAD_PATH = "/testfolder/" + BASE_PHP + ".php";
    /**
     * Upload workers take these paths by thread index modulo 4, so threads 0 and 4 would share the
     * first path.
     */
    private static final String[] UPLOAD_THREAD_PATHS = {"/testfolder/" + BASE_PHP + "_01.php", "/testfolder/" + BASE_PHP + "_02.php",
            "/testfolder/" + BASE_PHP + "_03.php", "/testfolder/" + BASE_PHP + "_04.php"};
    private static final String TAG = "RO.STCollector";
    /**
     * Queue marker that ends polling; it can never equal a progress value, which stays within
     * 0..100.
     */
    private static final Integer DONE = -999;
    /**
     * takeSample cuts only once some buffer holds a chunk that ends at least this many ms after
     * the previous cut.
     */
    private static final int APPLES_TO_APPLES_DETECTION_MS = 100;

    /**
     * Snapshot that updateLimits refreshes. A limit counts as reached at equality, and with
     * bytesLimit 0 isDataUp is true at once.
     */
    class Limits {
        int bytesDone = 0;
        int bytesLimit = 0;
        int elapsedMs = 0;
        int timeLimitMs = 0;

        boolean isTimeUp() {
            return elapsedMs >= timeLimitMs;
        }

        boolean isDataUp() {
            return bytesDone >= bytesLimit;
        }

        boolean isDone() {
            return isTimeUp() || isDataUp();
        }
    }

    //duration, bytes
    private class Sample {
        private int durationMs;
        private int bytes;
        private int rateKbps;

        void computeRate() {
            rateKbps = 0;
            if (durationMs > 0) {
                // Bits per millisecond equal kilobits per second. Example: 25000 bytes over 200 ms
                // gives 200000 / 200 = 1000.
                rateKbps = (int) (((double) bytes * 8) / durationMs);
            }
        }

        void set(int durationMs, int bytes) {
            this.durationMs = durationMs;
            this.bytes = bytes;
            computeRate();
        }
    }

    /**
     * Append-only log of one worker's chunks, kept in parallel arrays indexed 0..size-1. readIndex
     * marks how far takeSample has consumed, and the totals cover every chunk ever added.
     */
    public class SampleBuffer {
        int totalBytes;
        int totalDelta;
        long firstTime;
        long lastTime;
        int size;
        int readIndex;
        int capacity;
        long[] startTimes;
        long[] endTimes;
        int[] byteSizes;

        SampleBuffer(int capacity) {
            this.capacity = capacity;
            this.startTimes = new long[capacity];
            this.endTimes = new long[capacity];
            this.byteSizes = new int[capacity];
        }

        public void add(long start, long end, int bytes) {
            // A full buffer doubles its capacity and copies over the old entries, so add never
            // drops a chunk; reset starts each buffer at 2048.
            boolean shouldGrow = size >= capacity;
            if (shouldGrow) {
                int newCapacity = capacity * 2;
                long[] newStartTimes = new long[newCapacity];

                System.arraycopy(startTimes, 0, newStartTimes, 0, startTimes.length);
                startTimes = newStartTimes;

                long[] newEndTimes = new long[newCapacity];
                System.arraycopy(endTimes, 0, newEndTimes, 0, endTimes.length);
                endTimes = newEndTimes;

                int[] newByteSizes = new int[newCapacity];
                System.arraycopy(byteSizes, 0, newByteSizes, 0, byteSizes.length);
                byteSizes = newByteSizes;

                capacity = newCapacity;

            }
            startTimes[size] = start;
            endTimes[size] = end;
            byteSizes[size] = bytes;
            totalBytes += bytes;
            // Sums each chunk's own duration, which can differ from lastTime minus firstTime when
            // chunks overlap or leave gaps.
            totalDelta += (int) (end - start);
            // Zero means no chunk yet, so the first add fixes firstTime and later adds leave it.
            if (this.firstTime == 0)
                this.firstTime = start;
            this.lastTime = end;
            size++;
        }
    }

    /**
     * Wall-clock start, written into the report's dt field; startTime below is the monotonic start
     * used for the hard stop.
     */
    private long startTimestamp;
    private long startTime;
    /**
     * End time of the previous cut; zero after reset until takeSample seeds it from firstTime.
     */
    private long lastCutTime;
    private long firstTs;
    private int lastRate;
    private boolean running;
    private int bytesLimit;
    private int sampleCount;
    private int lastCumulative;
    private int sampleTotal;
    private int groupTotal;
    private int maxErrors;
    private int currentPercent;
    private String url;
    /**
     * Default only; the constructor always overwrites it.
     */
    private int threadCount = 2;
    private final Limits limits = new Limits();
    /**
     * Sorts fastest first by rateKbps and puts nulls last.
     */
    private final Comparator<Sample> sampleSpeedOrder = new Comparator<Sample>() {
        @Override
        public int compare(Sample o1, Sample o2) {
            int ret = 0;
            if (o1 == null || o2 == null) {
                if (o1 == null && o2 == null)
                    ret = 0;
                else if (o1 == null)
                    ret = 1;
                else ret = -1;
                return ret;
            }

            if (o2.rateKbps == o1.rateKbps) return 0;
            return o1.rateKbps > o2.rateKbps ? -1 : 1;

        }
    };
    private final Handler handler;
    private SpeedAggregation aggregation;
    private boolean isDownload;
    private String logTag;
    private final SampleBuffer[] buffers;
    private final WorkerTask[] tasks;
    private final Thread[] threads;
    private int[] errorCodes;
    private String[] errorMessages;
    private long[] trafficBytes;
    private long[] timestamps;
    private Sample[] samples;
    private Sample[] groupedSamples;
    /**
     * Holds 100 entries. updateLimits uses offer, which drops a value when the queue is full,
     * while stop and onThreadError use put, which waits for space.
     */
    private final ArrayBlockingQueue<Integer> queue;
    private ArrayList<String> traceLog;
    private Set<InetAddress> addresses;
    /**
     * Synchronized because every worker gets this list and may add to it from its own thread.
     */
    private final List<TestResult> results;

    /**
     * The buffers stay null until reset runs, so a start method must be called before anything
     * that reads them, such as elapsedMs or totalBytes.
     */
    public ThroughputCollector(Handler handler, int threadCount, SpeedAggregation aggregation, boolean isDownload) {
        this.handler = handler;
        this.aggregation = aggregation;
        this.threadCount = threadCount;
        this.isDownload = isDownload;
        this.logTag = TAG + (isDownload ? "DL" : "UL");
        this.buffers = new SampleBuffer[threadCount];
        this.tasks = new WorkerTask[threadCount];
        this.threads = new Thread[threadCount];
        this.errorCodes = new int[threadCount];
        this.errorMessages = new String[threadCount];
        this.trafficBytes = new long[MAX_SAMPLES];
        this.timestamps = new long[MAX_SAMPLES];
        this.samples = new Sample[MAX_SAMPLES];
        this.groupedSamples = new Sample[MAX_SAMPLES];
        for (int i = 0; i < this.groupedSamples.length; i++) {
            groupedSamples[i] = new Sample();
        }
        this.queue = new ArrayBlockingQueue<Integer>(100);
        this.traceLog = new ArrayList<String>(this.threadCount);
        this.addresses = new HashSet<InetAddress>(this.threadCount);
        this.results = Collections.synchronizedList(new ArrayList<TestResult>(this.threadCount));
    }

    /**
     * Cancels and interrupts each worker and clears its slot, so a later start can fill the arrays
     * again.
     */
    private void cleanUp() {
        SdkLog.debug(logTag, "cleanUp()");
        for (int i = 0; i < threadCount; i++) {
            if (tasks[i] != null) {
                SdkLog.debug(logTag, "interrupt task " + i);
                tasks[i].cancel();
                tasks[i] = null;
            }
            if (threads[i] != null) {
                try {
                    SdkLog.debug(logTag, "interrupt thread " + i);
                    threads[i].interrupt();
                    threads[i] = null;
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Clears per-run state before a start. traceLog, addresses and results are not cleared, so
     * their entries build up across runs of the same instance.
     */
    private void reset() {
        for (int i = 0; i < threadCount; i++) {
            buffers[i] = new SampleBuffer(2048);
        }
        Arrays.fill(timestamps, 0L);
        Arrays.fill(trafficBytes, 0L);
        Arrays.fill(samples, null);
        Arrays.fill(errorCodes, 0);
        Arrays.fill(errorMessages, null);
        sampleCount = 0;
        sampleTotal = 0;
        lastCumulative = 0;
        // Counts down once per onThreadError call; once every thread has reported, DONE is queued.
        this.maxErrors = threadCount;
        currentPercent = 0;
        lastCutTime = 0L;
        firstTs = 0L;
        queue.clear();
    }

    private int elapsedMs() {
        return (int) (lastTime() - firstTime());
    }

    /**
     * Earliest nonzero start over all buffers. It is cached once nonzero and recomputed on each
     * call while every buffer is still empty, returning 0.
     */
    private long firstTime() {
        if (firstTs > 0) return firstTs;
        long first = 0;
        for (int i = 0; i < threadCount; i++) {
            long mStart = buffers[i].firstTime;
            if (mStart > 0 && (first == 0 || mStart < first))
                first = mStart;
        }
        this.firstTs = first;
        return first;
    }

    /**
     * Not cached, since workers keep moving lastTime forward; returns the latest nonzero end.
     */
    private long lastTime() {
        long last = 0;
        for (int i = 0; i < threadCount; i++) {
            long mEnd = buffers[i].lastTime;
            if (mEnd > 0 && (last == 0 || mEnd > last))
                last = mEnd;
        }
        return last;
    }

    /**
     * The cut time is the latest, across buffers, of each buffer's first unread chunk ending at
     * least 100 ms past lastCutTime. Every chunk ending at or before the cut is then consumed.
     * Example: lastCutTime 1000, buffer 0 qualifies at 1120 and buffer 1 at 1150, so the cut is
     * 1150 and the sample lasts 150 ms.
     */
    private Sample takeSample() {
        long cutTime = 0;
        if (lastCutTime == 0)
            lastCutTime = firstTime();
        for (int i = 0; i < threadCount; i++) {
            long sampleTime = findSampleTime(buffers[i], lastCutTime, APPLES_TO_APPLES_DETECTION_MS);
            cutTime = Math.max(cutTime, sampleTime);
        }
        // Null when no buffer has a qualifying chunk yet; onSample then sends nothing.
        if (cutTime <= 0) return null;
        int totalBytes = 0;
        for (int i = 0; i < threadCount; i++) {
            SampleBuffer buf = buffers[i];
            int size = buf.size;
            while (buf.readIndex < size && buf.endTimes[buf.readIndex] <= cutTime) {
                totalBytes += buf.byteSizes[buf.readIndex];
                buf.readIndex++;
            }
        }
        int elapsedTime = (int) (cutTime - lastCutTime);
        Sample sample = new Sample();
        int bytes;
        if (isDownload) {
            bytes = totalBytes;
        } else {
            // upload reports the bytes of the previous interval
            bytes = lastCumulative;
            // lastCumulative starts at 0 after reset, so the first upload sample always carries 0
            // bytes.
            lastCumulative = totalBytes;
        }
        sample.set(elapsedTime, bytes);
        if (elapsedTime > 0)
            lastCutTime = cutTime;
        return sample;
    }

    /**
     * Merges consecutive samples until a group lasts at least 200 ms and holds some bytes. The
     * last sample always closes a group, however short. Example: 120, 80, 150 and 100 ms give
     * groups of 200 and 250 ms. It returns the summed duration and sets groupTotal, which never
     * exceeds sampleTotal.
     */
    private int groupSamples() {
        // Step 1: regroup samples to normalize really small samples to "at least 200 ms" length.
        int minGroupDurationMs = 200;
        groupTotal = 0;
        int totalDuration = 0;
        int groupDurationMs = 0;
        int groupBytes = 0;
        for (int i = 0; i < sampleTotal; i++) {
            Sample sample = samples[i];
            totalDuration += sample.durationMs;
            groupDurationMs += sample.durationMs;
            groupBytes += sample.bytes;
            boolean isLastSample = i == (sampleTotal - 1);
            if ((groupDurationMs >= minGroupDurationMs && groupBytes > 0) || isLastSample) {

                groupedSamples[groupTotal].set(groupDurationMs, groupBytes);
                ++groupTotal;
                groupDurationMs = 0;
                groupBytes = 0;
            }
        }
        return totalDuration;
    }

    /**
     * Codes 103 and 203 are chosen whenever maxErrorCode is positive. The message carries the last
     * rolling rate from onSample.
     */
    private void finish() {
        SdkLog.debug(logTag, "done()");
        // handler message codes: 102/202 finished, 103/203 finished with thread error
        int what;
        if (maxErrorCode() > 0) {
            what = isDownload ? 103 : 203;
        } else
            what = isDownload ? 102 : 202;

        this.handler.obtainMessage(what, Integer.valueOf(lastRate)).sendToTarget();
        cleanUp();
    }

    /**
     * Runs on the thread from startPolling until finish runs, running is cleared, or the thread is
     * interrupted. Every exception is swallowed and the loop goes on.
     */
    private void pollSamples() {
        Thread thisThread = Thread.currentThread();
        while (running && !thisThread.isInterrupted()) {
            try {
                Integer progress = this.queue.poll(1000L, TimeUnit.MILLISECONDS);
                // A full second with no progress: refresh the limits and end the run if one is
                // reached or the 20000 ms hard stop has passed.
                if (progress == null) {
                    int elapsed = (int) (SystemStats.getMonotonicTime() - startTime);
                    // updateLimits may queue a new percentage itself, which the next poll picks
                    // up.
                    updateLimits();
                    if (limits.isDone() || elapsed > MEASURE_DURATION_MAX_MS) {
                        results.add(buildResult(elapsed, limits));
                        finish();
                        break;
                    }
                }
                if (DONE.equals(progress)) {
                    finish();
                    break;
                }
                if (progress != null)
                    onSample(progress);
            } catch (Exception e) {
            }

        }
        // Clearing running lets a later startPolling start a fresh poller.
        running = false;
    }

    private void startPolling() {
        if (!running) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    pollSamples();
                }
            });
            // Set before start so the new thread's loop sees true from its first check.
            running = true;
            thread.start();
        }
    }

    /**
     * With fewer than 10 groups it falls back to a plain average of every raw sample, floored at
     * minDuration. Otherwise it sorts a copy of the groups fastest first and averages the trimmed
     * middle.
     */
    private int calcSpeed(double trimBestFactor, double trimWorstFactor, int minDuration) {
        int totalDuration = groupSamples();
        if (groupTotal < 10)
            return averageSpeedWindow(samples, 0, sampleTotal, minDuration);

        Sample[] sorted = new Sample[groupTotal];
        System.arraycopy(groupedSamples, 0, sorted, 0, groupTotal);
        Arrays.sort(sorted, sampleSpeedOrder);
        return averageTrimmedSpeed(sorted, totalDuration, trimBestFactor, trimWorstFactor);
    }

    /**
     * Any aggregation other than the two trimmed ones averages all samples and ignores
     * minDuration.
     */
    private int calcSpeedForAggregation(int minDuration) {
        int result;
        switch (aggregation) {
            case SKIP_BEST10_WORST40:
                result = calcSpeedTrimmed40(minDuration);
                break;
            case SKIP_BEST10_WORST30:
                result = calcSpeedTrimmed30(minDuration);
                break;
            default:
                result = speedAll();
                break;
        }
        return result;
    }

    /**
     * The larger of the time share and the data share, capped at 100. Example: 4000 of 10000 ms
     * gives 40, 6 of 10 MB gives 60, so the result is 60. With bytesLimit 0 the double
     * division yields NaN or Infinity, and the casts turn these into 0 or Integer.MAX_VALUE before
     * the cap applies.
     */
    private int calcPercent(int elapsedMs, int totalBytes) {
        return Math.min(100, Math.min(100, Math.max((int) (elapsedMs * 100.0 / MEASURE_DURATION_MS),
                (int) (totalBytes * 100.0 / bytesLimit))));
    }

    /**
     * Example with totalDuration 10000 and factors 0.1 and 0.4: it skips groups until 1000 ms are
     * passed, then sums groups until 5000 ms are measured. Whole groups are counted, so either
     * share can run past its target.
     */
    private static final int averageTrimmedSpeed(Sample[] sorted, int totalDuration, double trimBestFactor, double trimWorstFactor) {
        // samples are sorted fastest first: skip the fastest share, then average over the following share
        double duration = (float) totalDuration;
        int skippedTime = 0;
        int measuredBytes = 0;
        int skip = (int) (trimBestFactor * duration);
        int measureDuration = (int) ((1.0 - trimBestFactor - trimWorstFactor) * duration);
        boolean needSkip = skip > 0;
        int measuredTime = 0;
        for (Sample t : sorted) {
            if (needSkip) {
                skippedTime += t.durationMs;
                if (skippedTime >= skip) {
                    // The group that reaches the skip target is itself skipped, not measured.
                    needSkip = false;
                }
            } else {
                measuredTime += t.durationMs;
                measuredBytes += t.bytes;
                if (measuredTime >= measureDuration) {
                    break;
                }

            }
        }
        double avgSpeed = 0;
        // Zero when no group was measured, for example when the skipped groups used up every
        // group.
        if (measuredTime > 0) {
            avgSpeed = measuredBytes * 8.0 / measuredTime;
        }
        return (int) avgSpeed;
    }

    /**
     * Both bounds are inclusive and clamped to the array, and null entries are skipped. onSample
     * with sampleTotal 20 reads indexes 5..20, where 20 is still null, so 15 samples count. A
     * negative minDuration has no effect, while a positive one floors the divisor: 50000 bytes
     * over 400 ms with a 750 floor gives 533 instead of 1000.
     */
    private static final int averageSpeedWindow(Sample[] temps, int first, int last, int minDuration) {
        int firstIndex = Math.max(0, first);
        int lastIndex = Math.min(temps.length - 1, last);
        int summedBytes = 0;
        int summedDuration = 0;

        for (int i = firstIndex; i <= lastIndex; i++) {
            Sample t = temps[i];
            if (t != null) {
                summedDuration += t.durationMs;
                summedBytes += t.bytes;
            }
        }
        summedDuration = Math.max(summedDuration, minDuration);
        return summedDuration > 0 ? (int) (summedBytes * 8.0 / summedDuration) : 0;
    }

    /**
     * Scans only unread chunks and returns the end time of the first one at least
     * sampleLengthTarget ms past lastTime, or 0 if none.
     */
    private static final long findSampleTime(SampleBuffer buf, long lastTime, int sampleLengthTarget) {
        for (int i = buf.readIndex; i < buf.size; i++) {
            if ((int) (buf.endTimes[i] - lastTime) >= sampleLengthTarget) {
                return buf.endTimes[i];

            }
        }
        return 0L;
    }

    /**
     * The data limit wins when both are reached. The last branch covers a stop by the 20000 ms
     * hard stop alone.
     */
    private TestResult buildResult(int elapsed, Limits lastLimits) {
        TestResult testResult;
        if (lastLimits.isDataUp()) {
            testResult = new TestResult(TestResult.StopReason.DATA_LIMIT_REACHED);
            testResult.setValues(lastLimits.bytesDone, lastLimits.bytesLimit);
        } else if (lastLimits.isTimeUp()) {
            testResult = new TestResult(TestResult.StopReason.DURATION_LIMIT_REACHED);
            testResult.setValues(lastLimits.elapsedMs, lastLimits.timeLimitMs);
        } else {
            testResult = new TestResult(TestResult.StopReason.DURATION_LIMIT_REACHED);
            testResult.setValues(elapsed, MEASURE_DURATION_MAX_MS);
        }
        return testResult;
    }

    private int calcSpeedTrimmed40(int minDuration) {
        return calcSpeed(0.1, 0.4, minDuration);
    }

    /**
     * Writes mul{threads#elapsed#bytes, then one |first#last#chunks#delta#bytes group per buffer,
     * and a closing brace.
     */
    private void writeHeader(StringBuilder result) {
        result.append("mul{");
        result.append(threadCount);
        result.append("#");
        result.append(elapsedMs());
        result.append("#");
        result.append(totalBytes());
        for (int i = 0; i < threadCount; i++) {
            result.append("|");
            result.append(this.buffers[i].firstTime);
            result.append("#");
            result.append(this.buffers[i].lastTime);
            result.append("#");
            result.append(this.buffers[i].size);
            result.append("#");
            result.append(this.buffers[i].totalDelta);
            result.append("#");
            result.append(this.buffers[i].totalBytes);
        }
        result.append("}");
    }

    private int calcSpeedTrimmed30(int minDuration) {
        return calcSpeed(0.1, 0.3, minDuration);
    }

    /**
     * The percentage is only passed on; each sample also stores a monotonic timestamp and the
     * device-wide receive or transmit byte counter, which writeReport later differences.
     */
    private void onSample(int percentage) {
        Sample sample = takeSample();

        if (sample != null) {
            if (sampleCount >= 0 && sampleCount < timestamps.length) {
                timestamps[sampleCount] = SystemStats.getMonotonicTime();
                if (isDownload)
                    trafficBytes[sampleCount] = TrafficStats.getTotalRxBytes();
                else
                    trafficBytes[sampleCount] = TrafficStats.getTotalTxBytes();
                sampleCount++;
            }
            if (sampleTotal >= 0 && sampleTotal < samples.length) {
                this.samples[sampleTotal] = sample;
                sampleTotal++;
            }
            int sparseWindow = 0;
            if (!isDownload)
                sparseWindow = APPLES_TO_APPLES_MS;
            // rolling rate over the most recent 15 samples
            lastRate = averageSpeedWindow(samples, sampleTotal - 15, sampleTotal, sparseWindow);
            // Recomputed from every sample so far on each progress step; upload uses the 750 ms
            // floor here as well.
            int speedK = calcSpeedForAggregation(sparseWindow);
            // Payload order is progress, rolling rate, aggregated speed.
            int[] parms = new int[]{percentage, lastRate, speedK};
            // progress message codes: 101 download, 201 upload
            int what = isDownload ? 101 : 201;

            handler.obtainMessage(what, parms)
                    .sendToTarget();
        }
    }

    /**
     * Also refreshes the limits, so a call can queue a new progress value as a side effect.
     */
    boolean isFinished() {
        updateLimits();
        return limits.isDone();
    }

    void updateLimits() {
        limits.bytesLimit = bytesLimit;
        limits.timeLimitMs = MEASURE_DURATION_MS;
        int elapsed = elapsedMs();
        int totalBytes = totalBytes();
        int percentage = calcPercent(elapsed, totalBytes);
        // Only rises are queued, so each percentage value is offered at most once per run.
        if (percentage > currentPercent) {
            currentPercent = percentage;
            try {
                queue.offer(Integer.valueOf(percentage));
            } catch (Exception ignored) {}
        }
        limits.bytesDone = totalBytes;
        limits.elapsedMs = elapsed;
    }

    public int totalBytes() {
        int totalBytes = 0;
        for (int i = 0; i < threadCount; i++) {
            totalBytes += buffers[i].totalBytes;
        }
        return totalBytes;
    }

    /**
     * Returns the last entry, or 0 if it is not positive. onThreadError writes into every slot
     * still 0, so the first positive code fills all slots and this returns that code.
     */
    public int maxErrorCode() {
        int r = 0;
        for (int f : errorCodes) {
            r = f;
            if (r <= 0)
                r = 0;
        }
        return r;
    }

    /**
     * Returns the last non-null message, or an empty string when none was recorded.
     */
    public String lastErrorMessage() {
        String errorMessage = null;
        for (String message : errorMessages) {
            if (message != null)
                errorMessage = message;
        }
        if (errorMessage == null) errorMessage = "";
        return errorMessage;
    }

    /**
     * Passing -1 means no duration floor is applied, for upload too.
     */
    public int currentSpeed() {
        return calcSpeedForAggregation(-1);
    }

    public int speedAll() {
        return averageSpeedWindow(samples, 0, sampleTotal, -1);
    }

    public int speedTrimmed40() {
        return calcSpeedTrimmed40(-1);
    }

    public int speedTrimmed30() {
        return calcSpeedTrimmed30(-1);
    }

    public int getSizeMb() {
        // Whole megabytes, rounded down: 10485760 bytes gives 10.
        return this.bytesLimit >> 20;
    }

    /**
     * Writes only into a slot whose byte count is still 0, and raises sampleCount so writeReport
     * reads up to idx.
     */
    void markTimestamps(int idx, long ts, long totalBytes) {
        if (idx < 0 || idx >= trafficBytes.length) return;
        if (trafficBytes[idx] == 0) {
            this.timestamps[idx] = ts;
            trafficBytes[idx] = totalBytes;
            this.sampleCount = Math.max(this.sampleCount, idx + 1);
        }
    }

    /**
     * Counts down on every call, even when threadError is 0. After threadCount calls, put blocks
     * until the queue has room for DONE.
     */
    void onThreadError(int threadError, String errorMessage) {
        if (threadError > 0) {
            for (int i = 0; i < this.threadCount; i++) {
                if (this.errorCodes[i] == 0) {
                    this.errorCodes[i] = threadError;
                    this.errorMessages[i] = errorMessage;
                }
            }
        }
        if (--maxErrors <= 0) {
            try {
                queue.put(DONE);
            } catch (Exception ignored) {}
        }
    }

    void recordSample(long t, long bytes) {
        if (sampleCount >= 0 && sampleCount < timestamps.length) {
            timestamps[sampleCount] = t;
            trafficBytes[sampleCount] = bytes;
            sampleCount++;
        }

    }

    public void startDownload(String url, int bytesLimit) {
        this.startTimestamp = SystemStats.getCurrentTime();
        this.startTime = SystemStats.getMonotonicTime();
        this.url = url;
        reset();
        // reset runs first so the poller never reads the previous run's buffers; every thread is
        // created before any is started.
        startPolling();
        this.bytesLimit = bytesLimit;
        for (int i = 0; i < threadCount; i++) {
            this.tasks[i] = new DownloadThread(this, buffers[i], url, traceLog, addresses, results);
            this.threads[i] = new Thread(this.tasks[i]);
        }
        for (int i = 0; i < threadCount; i++)
            this.threads[i].start();
    }

    /**
     * Builds a table of four Base64 columns: Delay as 16-bit values and BUF, API and BUF requested
     * as 32-bit ints. It has preRows rows from the first five timestamps and traffic counts, one
     * row per sample, and for upload two more rows.
     */
    public void writeReport(StringBuilder result) {
        writeHeader(result);
        int blockSize = isDownload ? DownloadThread.BLOCK_SIZE : UploadThread.BLOCK_SIZE;
        String tablename = isDownload ? "TableDL" : "TableUL";
        int postRows = isDownload ? 0 : 2;
        // the first rows come from the samples recorded before the measurement
        int preRows = 4;
        ByteArrayOutputStream delayStream = null;
        ByteArrayOutputStream bufStream = null;
        ByteArrayOutputStream apiStream = null;
        ByteArrayOutputStream reqStream = null;
        DataOutputStream delayOut = null;
        DataOutputStream bufSizeOut = null;
        DataOutputStream apiSizeOut = null;
        DataOutputStream reqSizeOut = null;
        try {
            // Initial stream sizes assume 2 bytes per short and 4 per int for each row.
            int totalRows = sampleTotal + preRows + postRows;
            result.append("dt{").append(TimeFormat.format(startTimestamp)).append("}");
            delayStream = new ByteArrayOutputStream(totalRows * 2);
            bufStream = new ByteArrayOutputStream(totalRows * 4);
            apiStream = new ByteArrayOutputStream(totalRows * 4);
            reqStream = new ByteArrayOutputStream(totalRows * 4);
            delayOut = new DataOutputStream(delayStream);
            bufSizeOut = new DataOutputStream(bufStream);
            apiSizeOut = new DataOutputStream(apiStream);
            reqSizeOut = new DataOutputStream(reqStream);

            for (int preSample = 1; preSample <= preRows; preSample++) {
                // writeShort keeps only the low 16 bits of the delay.
                delayOut.writeShort((int) (timestamps[preSample] - timestamps[preSample - 1]));
                int apiBytes = (int) (trafficBytes[preSample] - trafficBytes[preSample - 1]);
                bufSizeOut.writeInt(0);
                apiSizeOut.writeInt(apiBytes);
                reqSizeOut.writeInt(blockSize);
            }

            for (int nextSample = 0; nextSample < sampleTotal; nextSample++) {
                Sample sample = samples[nextSample];
                delayOut.writeShort(sample.durationMs);
                bufSizeOut.writeInt(sample.bytes);
                // The offset of preRows + 1 skips trafficBytes[0..4], which the pre-measurement rows
                // already used.
                int samplePosition = nextSample + preRows + 1;
                int apiBytes;
                // Samples with no matching traffic entry get 0 in the API column.
                if (samplePosition > 0 && samplePosition < sampleCount)
                    apiBytes = (int) (trafficBytes[samplePosition] - trafficBytes[samplePosition - 1]);
                else apiBytes = 0;
                apiSizeOut.writeInt(apiBytes);
                reqSizeOut.writeInt(blockSize);
            }

            // Upload adds two rows from the last two traffic entries, marked -1 and -2 in the API
            // column. A row is filled only when its entry lies past sampleTotal; otherwise a zero
            // row keeps the row count fixed.
            if (!isDownload) {
                int samplePosition = sampleCount - 2;
                if (samplePosition > sampleTotal && samplePosition > 0) {
                    delayOut.writeShort((int) (timestamps[samplePosition] - timestamps[samplePosition - 1]));
                    bufSizeOut.writeInt((int) (trafficBytes[samplePosition] - trafficBytes[samplePosition - 1]));
                    apiSizeOut.writeInt(-1);
                    reqSizeOut.writeInt(blockSize);
                } else {
                    delayOut.writeShort(0);
                    bufSizeOut.writeInt(0);
                    apiSizeOut.writeInt(-1);
                    reqSizeOut.writeInt(blockSize);
                }
                samplePosition = sampleCount - 1;
                if (samplePosition > sampleTotal && samplePosition > 0) {
                    delayOut.writeShort((int) (timestamps[samplePosition] - timestamps[samplePosition - 1]));
                    bufSizeOut.writeInt((int) (trafficBytes[samplePosition] - trafficBytes[samplePosition - 1]));
                    apiSizeOut.writeInt(-2);
                    reqSizeOut.writeInt(blockSize);
                } else {
                    delayOut.writeShort(0);
                    bufSizeOut.writeInt(0);
                    apiSizeOut.writeInt(-2);
                    reqSizeOut.writeInt(blockSize);
                }
            }

            delayOut.flush();
            bufSizeOut.flush();
            apiSizeOut.flush();
            reqSizeOut.flush();
            ResultTable table = new ResultTable(tablename, sampleTotal, preRows, postRows);
            // NO_WRAP keeps line breaks out of the encoded text.
            table.addColumn("Delay", "ms", "ui16", Base64.encodeToString(delayStream.toByteArray(), Base64.NO_WRAP));
            table.addColumn("BUF", "bytes", "i32", Base64.encodeToString(bufStream.toByteArray(), Base64.NO_WRAP));
            table.addColumn("API", "bytes", "i32", Base64.encodeToString(apiStream.toByteArray(), Base64.NO_WRAP));
            table.addColumn("BUF requested", "bytes", "i32", Base64.encodeToString(reqStream.toByteArray(), Base64.NO_WRAP));
            table.appendTo(result);
        } catch (Exception e) {
            // The header and dt field are already in result, so a failure here leaves the report
            // without its table.
            Monitor.reportThrowable(e);
        } finally {
            IoUtils.closeQuietly(apiStream);
            IoUtils.closeQuietly(bufStream);
            IoUtils.closeQuietly(reqStream);
            IoUtils.closeQuietly(delayStream);
            IoUtils.closeQuietly(apiSizeOut);
            IoUtils.closeQuietly(bufSizeOut);
            IoUtils.closeQuietly(reqSizeOut);
            IoUtils.closeQuietly(delayOut);
        }
    }

    public void startUpload(String baseUrl, int bytesLimit) {
        SdkLog.debug(logTag, "upload");
        this.startTimestamp = SystemStats.getCurrentTime();
        this.startTime = SystemStats.getMonotonicTime();
        reset();
        startPolling();
        this.bytesLimit = bytesLimit;
        // getUrl reports this base path, while each worker posts to its own per-thread path.
        this.url = baseUrl + UPLOAD_PATH;

        for (int i = 0; i < threadCount; i++) {
            String threadUrl = baseUrl + UPLOAD_THREAD_PATHS[(i % UPLOAD_THREAD_PATHS.length)];
            this.tasks[i] = new UploadThread(this, buffers[i], threadUrl, traceLog, addresses, results);
            this.threads[i] = new Thread(this.tasks[i]);
        }
        for (int i = 0; i < threadCount; i++)
            this.threads[i].start();

    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the live list handed to the workers, not a copy.
     */
    public ArrayList<String> getLog() {
        return traceLog;
    }

    public Set<InetAddress> getAddresses() {
        return addresses;
    }

    public List<TestResult> getResults() {
        return results;
    }

    public void stop() {
        try {
            // Blocks while the queue is full; the poller then sees DONE and calls finish.
            queue.put(DONE);
        } catch (Exception ignored) {}
    }

    public int getMaxThreads() {
        return THREAD_MAX;
    }
}
