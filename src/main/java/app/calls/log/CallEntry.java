package app.calls.log;

/**
 * One timed entry of a call. UsageAggregator reads getDurationSeconds as the entry's seconds and
 * getPhaseKind as its phase.
 */
public class CallEntry {
    private final long timestamp;
    private final int durationSeconds;
    private final int phaseKind;

    public CallEntry(long timestamp, int durationSeconds, int phaseKind) {
        this.timestamp = timestamp;
        this.durationSeconds = durationSeconds;
        this.phaseKind = phaseKind;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public int getPhaseKind() {
        return phaseKind;
    }
}
