/*
 * Declares activity-manager queries: running processes and services, recent tasks, memory info for
 * given process ids, and the power-save, interactive and low-memory flags.
 */
package app.services.api;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.List;

public interface ActivityApi {
    List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses();

    Debug.MemoryInfo[] getProcessMemoryInfo(int[] pid);

    boolean isPowerSaveMode();

    boolean isInteractive();

    List<ActivityManager.RunningServiceInfo> getRunningServices(int max);

    List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags);

    boolean isLowMemory();
}
