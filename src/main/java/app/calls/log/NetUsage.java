package app.calls.log;

/**
 * One usage counter: its code (type), direction (1 or 0), value and time (ms).
 */
public class NetUsage {
    int type;
    int direction;
    int value = 0;
    long timestamp = 0;
    private int roundingStatus = 0;

    public NetUsage(int type, int direction) {
        this.type = type;
        this.direction = direction;
    }

    public int getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 0 when the value may still be rounded.
     */
    public int getRoundingStatus() {
        return roundingStatus;
    }
}
