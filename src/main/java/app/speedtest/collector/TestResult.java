package app.speedtest.collector;

/**
 * Why a measurement stopped, with the value reached and the limit it was measured against.
 */
public class TestResult {
    public enum StopReason { DATA_LIMIT_REACHED, DURATION_LIMIT_REACHED }

    private final StopReason reason;
    private int reached;
    private int limit;

    public TestResult(StopReason reason) {
        this.reason = reason;
    }

    public void setValues(int reached, int limit) {
        this.reached = reached;
        this.limit = limit;
    }
}
