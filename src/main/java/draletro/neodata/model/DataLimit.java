/*
 * Holds a byte limit, a list of package names and an unlimited flag. It implements Parcelable so
 * it can be written into a Parcel and rebuilt from one. getDataLimitFormatted turns the limit into
 * display text.
 */
package draletro.neodata.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.draletro.deeta.R;

import draletro.neodata.ByteUnit;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DataLimit implements Parcelable {
    private long dataLimit;
    private ArrayList<String> packages;
    private boolean unlimitedData;

    public DataLimit(long dataLimit, ArrayList<String> packages, boolean unlimitedData) {
        this.dataLimit = dataLimit;
        this.packages = packages;
        this.unlimitedData = unlimitedData;
    }

    public long getDataLimit() {
        return dataLimit;
    }

    public String getDataLimitFormatted(Context context) {
        // When unlimited, the localized resource text is returned and dataLimit is ignored.
        if (unlimitedData) {
            return context.getResources().getString(R.string.unlimited);
        }

        ByteUnit byteUnit = ByteUnit.fromBytes(dataLimit);

        // Shows at most two fraction digits and uses the default locale's separators. For example,
        // a unit with multiplier 1024 turns 1536 into "1.5" followed directly by that unit's name,
        // with no space between them.
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(2);

        return format.format((double) dataLimit / byteUnit.getMultiplier()) + byteUnit.name();
    }

    public ArrayList<String> getPackages() {
        return packages;
    }

    public boolean isUnlimitedData() {
        return unlimitedData;
    }

    public void setDataLimit(long dataLimit) {
        this.dataLimit = dataLimit;
    }

    public void setPackages(ArrayList<String> packages) {
        this.packages = packages;
    }

    public void setUnlimitedData(boolean unlimitedData) {
        this.unlimitedData = unlimitedData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes a long, then a string list, then a byte. The Parcel constructor must read them
        // back in exactly this order, or the fields shift.
        parcel.writeLong(dataLimit);
        parcel.writeStringList(packages);
        // The boolean is stored as the byte 1 or 0. On reading, any nonzero byte counts as true.
        parcel.writeByte((byte) (unlimitedData ? 1 : 0));
    }

    protected DataLimit(Parcel parcel) {
        dataLimit = parcel.readLong();
        packages = parcel.createStringArrayList();
        unlimitedData = parcel.readByte() != 0;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild DataLimit instances from a
     * Parcel.
     */
    public static final Creator<DataLimit> CREATOR = new Creator<DataLimit>() {
        @Override
        public DataLimit createFromParcel(Parcel source) {
            return new DataLimit(source);
        }

        @Override
        public DataLimit[] newArray(int size) {
            return new DataLimit[size];
        }
    };
}
