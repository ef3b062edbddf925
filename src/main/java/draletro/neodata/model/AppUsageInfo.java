/*
 * Holds one app's data usage for a period (uid, name, package, upload, download and total byte
 * counts, and an icon) and turns the byte counts into short text through ByteUnit. Objects are
 * filled through the setters or copyInfoValues and sorted by app name through compareTo. They are
 * passed between Android components as a Parcelable, so the read order in the Parcel constructor
 * must mirror the write order in writeToParcel.
 */
package draletro.neodata.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import draletro.neodata.ByteUnit;

/**
 * Model class for application usage information
 */
public class AppUsageInfo implements Comparable<AppUsageInfo>, Parcelable {

    private int uid;
    private String appName;
    private String packageName;
    private long uploadDataUsage;
    private long downloadDataUsage;
    private long totalDataUsage;
    private Drawable icon;

    /**
     * Reads fields in exactly the order writeToParcel writes them: int uid, two strings, then the
     * upload, download and total longs. The icon is not in the parcel, so a recreated object has a
     * null icon until setIcon is called.
     */
    protected AppUsageInfo(Parcel in) {
        uid = in.readInt();
        appName = in.readString();
        packageName = in.readString();
        uploadDataUsage = in.readLong();
        downloadDataUsage = in.readLong();
        totalDataUsage = in.readLong();
    }

    /**
     * Lets Android rebuild single objects and arrays from a Parcel; the Parcelable contract looks
     * this field up by the name CREATOR.
     */
    public static final Creator<AppUsageInfo> CREATOR = new Creator<AppUsageInfo>() {
        @Override
        public AppUsageInfo createFromParcel(Parcel in) {
            return new AppUsageInfo(in);
        }

        @Override
        public AppUsageInfo[] newArray(int size) {
            return new AppUsageInfo[size];
        }
    };

    /**
     * Copy values from another AppUsageInfo object
     *
     * @param info Source object to copy from
     */
    public void copyInfoValues(AppUsageInfo info) {
        // Copies every field except packageName, which keeps its current value; the icon reference
        // is shared rather than duplicated.
        this.icon = info.getIcon();
        this.appName = info.getAppName();
        this.uid = info.getUid();
        this.uploadDataUsage = info.getUploadDataUsage();
        this.downloadDataUsage = info.getDownloadDataUsage();
        this.totalDataUsage = info.getTotalDataUsage();
    }

    /* Getters */
    public String getAppName() {
        return appName;
    }

    public String getDownDataUsageFormatted() {
        // ByteUnit.fromBytes picks the unit, the byte count is divided by that unit's multiplier
        // and printed with at most two fraction digits, then the unit's enum name is appended
        // directly after the number.
        ByteUnit byteUnit = ByteUnit.fromBytes(downloadDataUsage);
        double count = (double) downloadDataUsage / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + byteUnit.name();
    }

    public long getDownloadDataUsage() {
        return downloadDataUsage;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getTotalDataUsage() {
        return totalDataUsage;
    }

    public String getTotalDataUsageFormatted() {
        // Uses the same scheme as the download text but puts a space before the unit name. With
        // the default rounding a quotient of 1.456 prints as 1.46, and grouping separators follow
        // the default locale.
        ByteUnit byteUnit = ByteUnit.fromBytes(totalDataUsage);
        double count = (double) totalDataUsage / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + " " + byteUnit.name();
    }

    public int getUid() {
        return uid;
    }

    public String getUpDataUsageFormatted() {
        // Same formatting as the download text, applied to the upload byte count.
        ByteUnit byteUnit = ByteUnit.fromBytes(uploadDataUsage);
        double count = (double) uploadDataUsage / byteUnit.getMultiplier();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String text = decimalFormat.format(count);
        return text + byteUnit.name();
    }

    public long getUploadDataUsage() {
        return uploadDataUsage;
    }

    /* Setters */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDownloadDataUsage(long downloadDataUsage) {
        this.downloadDataUsage = downloadDataUsage;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTotalDataUsage(long totalDataUsage) {
        this.totalDataUsage = totalDataUsage;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setUploadDataUsage(long uploadDataUsage) {
        this.uploadDataUsage = uploadDataUsage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order is the read order the Parcel constructor relies on, so adding a field
        // means changing both in step.
        parcel.writeInt(uid);
        parcel.writeString(appName);
        parcel.writeString(packageName);
        parcel.writeLong(uploadDataUsage);
        parcel.writeLong(downloadDataUsage);
        parcel.writeLong(totalDataUsage);
    }

    @Override
    public int compareTo(AppUsageInfo usageInfo) {
        // Orders alphabetically by case-sensitive String comparison of app names; a null name on
        // either side throws NullPointerException.
        return this.appName.compareTo(usageInfo.getAppName());
    }

    /**
     * No-argument constructor used when an instance is built field by field through the setters.
     */
    public AppUsageInfo() {
    }
}
