package app.calls.log;

import app.network.NetworkZone.PlanType;

import java.util.TreeMap;

/**
 * One finished call: its zone, its head entry (or start time, seconds and phase: 1 and 2 the
 * two directions, 3 a call without time), its timed entries, and its phases. UsageAggregator
 * reads getCallSeconds as the call's seconds.
 */
public class CallSession {
    private final PlanType planType;
    private final CallEntry entry;
    private final long startTime;
    private final int durationSeconds;
    private final int phaseKind;
    private final TreeMap<Long, CallEntry> entries;
    private final long precallTime;
    private final int callSeconds;
    private final boolean empty;
    private final boolean inCall;
    private final boolean postcall;

    public CallSession(PlanType planType, CallEntry entry, long startTime, int durationSeconds, int phaseKind,
                       TreeMap<Long, CallEntry> entries, long precallTime, int callSeconds,
                       boolean empty, boolean inCall, boolean postcall) {
        this.planType = planType;
        this.entry = entry;
        this.startTime = startTime;
        this.durationSeconds = durationSeconds;
        this.phaseKind = phaseKind;
        this.entries = entries != null ? entries : new TreeMap<Long, CallEntry>();
        this.precallTime = precallTime;
        this.callSeconds = callSeconds;
        this.empty = empty;
        this.inCall = inCall;
        this.postcall = postcall;
    }

    public PlanType getPlanType() {
        return planType;
    }

    public CallEntry getEntry() {
        return entry;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public int getPhaseKind() {
        return phaseKind;
    }

    /**
     * A copy, since callers take entries out of it.
     */
    public TreeMap<Long, CallEntry> getEntries() {
        return new TreeMap<>(entries);
    }

    public long getPrecallTime() {
        return precallTime;
    }

    public int getCallSeconds() {
        return callSeconds;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean hasInCall() {
        return inCall;
    }

    public boolean hasPostcall() {
        return postcall;
    }
}
