/*
 * Carries the figures for the data usage summary (carrier, used and limit byte counts, a
 * percentage and an integer progress value) and formats them as text. The unlimited and per-day
 * flags change what the percentage and progress getters report: an unlimited plan that is not
 * per-day always reports 100.
 */
package draletro.neodata.model;

import java.text.DecimalFormat;

import draletro.neodata.ByteUnit;

/**
 * Model class for mobile data usage summary information
 */
public class DataSummary {

    private boolean isUnlimited;
    private boolean isPerDay;
    private int progress;
    private double percentage;
    private long totalDataUsed;
    private long limitData;
    private String carrierName;

    public DataSummary(boolean isUnlimited,
                       boolean isPerDay,
                       int progress,
                       double percentage,
                       long totalDataUsed,
                       long limitData,
                       String carrierName) {
        this.isUnlimited = isUnlimited;
        this.isPerDay = isPerDay;
        this.progress = progress;
        this.percentage = percentage;
        this.totalDataUsed = totalDataUsed;
        this.limitData = limitData;
        this.carrierName = carrierName;
    }

    /* Getters and setters */
    public String getCarrierName() {
        return carrierName;
    }

    public long getLimitData() {
        return limitData;
    }

    public double getPercentage() {
        // Only the pair unlimited true and per-day false forces 100; every other combination
        // returns the stored percentage.
        return isUnlimited && !isPerDay ? 100 : percentage;
    }

    public String getPercentageFormatted() {
        DecimalFormat decimalFormat = new DecimalFormat();
        // At most one fraction digit, so 42.75 prints as 42.8% and 50.0 prints as 50%.
        decimalFormat.setMaximumFractionDigits(1);
        return decimalFormat.format(getPercentage()) + "%";
    }

    public int getProgress() {
        return isUnlimited && !isPerDay ? 100 : progress;
    }

    public String getRemainingDataFormatted() {
        // Remaining bytes are the limit minus the amount used, then scaled and labelled the same
        // way as the total usage text.
        long result = limitData - totalDataUsed;
        ByteUnit byteUnit = ByteUnit.fromBytes(result);
        double count = (double) result / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + " " + byteUnit.name();
    }

    public String getTotalDataUsageFormatted() {
        // ByteUnit.fromBytes chooses the unit; the byte count is divided by its multiplier and
        // shown with at most two fraction digits, a space and the unit's name.
        ByteUnit byteUnit = ByteUnit.fromBytes(totalDataUsed);
        double count = (double) totalDataUsed / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + " " + byteUnit.name();
    }

    public float getTotalDataUsed() {
        return totalDataUsed;
    }

    public boolean isPerDay() {
        return isPerDay;
    }

    public boolean isUnlimited() {
        return isUnlimited;
    }

    public void setLimitData(long limitData) {
        this.limitData = limitData;
    }

    /**
     * The float argument is widened into the double field.
     */
    public void setPercentage(float percent) {
        this.percentage = percent;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setTotalDataUsed(long totalDataUsed) {
        this.totalDataUsed = totalDataUsed;
    }
}
