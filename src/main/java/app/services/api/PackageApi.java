/*
 * Declares package-manager lookups: installed packages, names and packages for a uid, app labels,
 * and TaskItem summary and detail records keyed by package name together with a state or uid.
 */
package app.services.api;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.core.apps.TaskItem;

import java.util.List;

public interface PackageApi {
    TaskItem.Summary getSummaryForPackage(String pkg, int state);

    TaskItem.Detail getDetailForPackage(String pkg, int uid);

    String getNameForUid(int uid);

    String[] getPackagesForUid(int uid);

    TaskItem.Detail findDetail(String pkg);

    String getAppLabel(ApplicationInfo appInfo);

    List<PackageInfo> getInstalledPackages(int flags);
}
