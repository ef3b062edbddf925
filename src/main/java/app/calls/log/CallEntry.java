package app.calls.log;

/**
 * One timed entry of a call. UsageAggregator reads getSubscriptionId as the entry's seconds and
 * getSimSlot as its phase.
 */
public class CallEntry {
    private final long timestamp;
    private final int subscriptionId;
    private final int simSlot;

    public CallEntry(long timestamp, int subscriptionId, int simSlot) {
        this.timestamp = timestamp;
        this.subscriptionId = subscriptionId;
        this.simSlot = simSlot;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public int getSimSlot() {
        return simSlot;
    }
}
