/*
 * Accumulates total, received and transmitted byte counts. The constructor seeds them, and
 * addUsage adds further amounts.
 */
package draletro.neodata.model;

public class TrafficUsage {
    private long totalUsage;
    private long rxUsage;
    private long txUsage;

    public TrafficUsage(long totalUsage, long rxUsage, long txUsage) {
        this.totalUsage = totalUsage;
        this.rxUsage = rxUsage;
        this.txUsage = txUsage;
    }

    /**
     * Each counter is increased independently. Nothing checks that rx plus tx equals the total.
     */
    public void addUsage(long totalUsage, long rxUsage, long txUsage) {
        this.totalUsage += totalUsage;
        this.rxUsage += rxUsage;
        this.txUsage += txUsage;
    }

    public long getRxUsage() {
        return rxUsage;
    }

    public long getTotalUsage() {
        return totalUsage;
    }

    public long getTxUsage() {
        return txUsage;
    }

}
