/*
 * Gathers AppUsageInfo entries into a group with a shared byte limit or an unlimited flag. It sums
 * the members' total usage and reports how far that sum goes over the limit. Each of these amounts
 * can also be formatted as a number followed by a ByteUnit name.
 */
package draletro.neodata.model;

import android.content.Context;

import com.draletro.deeta.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import draletro.neodata.ByteUnit;

/**
 * Model class for grouping app usage data
 */
public class UsageGroup {

    /**
     * Starts empty and grows only through addModel. getFreeAppsList hands out this same list, so
     * changes callers make to it show up in the sums.
     */
    private ArrayList<AppUsageInfo> freeAppsList = new ArrayList<>();
    private long dataLimit;
    private boolean unlimitedData;

    public void addModel(AppUsageInfo modelUsage) {
        this.freeAppsList.add(modelUsage);
    }

    /* Getters and setters */
    public long getDataLimit() {
        return dataLimit;
    }

    public String getDataLimitFormatted(Context context) {
        if (unlimitedData) {
            // When unlimited, the localized unlimited string is returned and dataLimit is ignored.
            return context.getResources().getString(R.string.unlimited);
        }
        ByteUnit byteUnit = ByteUnit.fromBytes(dataLimit);
        double count = (double) dataLimit / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + byteUnit.name();
    }

    public ArrayList<AppUsageInfo> getFreeAppsList() {
        return freeAppsList;
    }

    /**
     * Adds each member's total usage; an empty group gives 0.
     */
    public long getGroupUsage() {
        long usage = 0;
        for (AppUsageInfo appUsageInfo : freeAppsList) {
            usage += appUsageInfo.getTotalDataUsage();
        }
        return usage;
    }

    public String getGroupUsageFormatted() {
        long usage = getGroupUsage();
        ByteUnit byteUnit = ByteUnit.fromBytes(usage);
        double count = (double) usage / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + byteUnit.name();
    }

    public long getTotalGroupUsage() {
        // An unlimited group is treated as never over its limit, so it reports 0 without summing.
        if (unlimitedData) return 0;

        long usage = 0;
        for (AppUsageInfo appUsageInfo : freeAppsList) {
            usage += appUsageInfo.getTotalDataUsage();
        }
        // Only usage past the limit counts. Members totalling 3,000 bytes against a limit of 2,000
        // give 1,000, while 1,500 bytes gives 0 rather than -500.
        long result = usage - dataLimit;
        return result >= 0 ? result : 0;
    }

    public String getTotalGroupUsageFormatted() {
        long usage = getTotalGroupUsage();
        ByteUnit byteUnit = ByteUnit.fromBytes(usage);
        double count = (double) usage / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + " " + byteUnit.name();
    }

    public boolean isUnlimitedData() {
        return unlimitedData;
    }

    public void setDataLimit(long dataLimit) {
        this.dataLimit = dataLimit;
    }

    public void setUnlimitedData(boolean unlimitedData) {
        this.unlimitedData = unlimitedData;
    }
}
