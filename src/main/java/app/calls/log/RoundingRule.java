/*
 * Rounds a positive value up to at least the minimum, then up to whole steps above it; a minimum
 * or step below 1 counts as 1, and values of 0 or less give 0.
 */
package app.calls.log;

public class RoundingRule {
    private int minimum = 1;
    private int step = 1;

    public int getMinimum() {
        return minimum;
    }

    public long roundUp(long value) {
        if (value <= 0) {
            return 0;
        }
        long min = Math.max(minimum, 1);
        long roundInterval = Math.max(step, 1);
        if (value <= min) {
            return min;
        }
        // E.g. minimum 60, step 30, value 75: 15 above, remainder 15, result 90.
        long above = value - min;
        long remainder = above % roundInterval;
        if (remainder > 0) {
            return value + (roundInterval - remainder);
        }
        return value;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
