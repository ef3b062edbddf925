/*
 * Holds one app's display name, package name and icon, plus a checked flag that callers can
 * toggle. Instances sort by app name through compareTo.
 */
package draletro.neodata.model;

import android.graphics.drawable.Drawable;

public class AppInfo implements Comparable<AppInfo> {
    public AppInfo() {
    }

    public String getAppName() {
        return mAppName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public AppInfo(String appName, String packageName, Drawable icon) {

        this.mAppName = appName;
        this.mPackageName = packageName;
        this.mIcon = icon;
    }

    private String mAppName;
    private String mPackageName;
    private Drawable mIcon;
    /**
     * Starts false, and neither constructor sets it, so only setChecked changes it.
     */
    private boolean mChecked;

    @Override
    public int compareTo(AppInfo appInfo) {
        // Uses case-sensitive String ordering, so "Zoom" sorts before "apple". A null name on
        // either side throws.
        return this.mAppName.compareTo(appInfo.getAppName());
    }
}
