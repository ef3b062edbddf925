package draletro.neodata.model;

/**
 * Class representing a usage record
 */
public class UsageRecord {
    /**
     * The time range is fixed at construction; only the byte counts grow.
     */
    private long startTime;
    private long endTime;
    private long totalUsage;
    private long rxUsage;
    private long txUsage;

    /**
     * Creates a new usage record
     * @param startTime Start time
     * @param endTime End time
     * @param totalUsage Total usage
     * @param rxUsage Download usage
     * @param txUsage Upload usage
     */
    public UsageRecord(long startTime, long endTime, long totalUsage, long rxUsage, long txUsage) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalUsage = totalUsage;
        this.rxUsage = rxUsage;
        this.txUsage = txUsage;
    }

    /**
     * Adds usage to the record
     * @param total Total usage
     * @param rx Download usage
     * @param tx Upload usage
     */
    public void addUsage(long total, long rx, long tx) {
        this.totalUsage += total;
        this.rxUsage += rx;
        this.txUsage += tx;
    }

    // Getters
    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getTotalUsage() {
        return totalUsage;
    }

    public long getRxUsage() {
        return rxUsage;
    }

    public long getTxUsage() {
        return txUsage;
    }
}
