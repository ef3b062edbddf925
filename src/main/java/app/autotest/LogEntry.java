package app.autotest;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import app.calls.log.Monitor;
import app.calls.log.PerfStats;
import app.device.SystemStats;
import app.prefs.AppPrefs;

/**
 * One row of the task log: the task's run and the device state at its last record. describe()
 * gives the columns in the order of TaskLog's CSV header.
 */
class LogEntry {

    private static final String SEP = ";";

    String taskType;
    long taskId = -1;
    long initTs = 0;
    long endTs = 0;
    boolean finished = false;

    /** What the run gave, or why it did not run. */
    String result = "";

    TaskType blockingType;
    long blockingId = -1;

    private int batteryLevel = -1;
    private int batteryState = -1;
    private int batteryPlugged = -1;
    private boolean radioOn = false;
    private long upTimeSinceTransmission = 0;
    private int appRestarts = 0;
    private int deviceRestarts = 0;
    private long appUptime = 0;
    private int memPrivateDirty = 0;
    private int memSharedDirty = 0;
    private int memPss = 0;

    /**
     * A log line that belongs to no task, e.g. ("sar", reason) when a campaign may not run.
     */
    LogEntry(String type, String message) {
        this.taskType = type;
        this.result = message;
        this.initTs = SystemStats.getCurrentTime();
    }

    LogEntry(AutoTestTask task) {
        this.taskType = task.type.toString();
        this.taskId = task.id;
    }

    /**
     * Called at the start and at the end of a run: the start time, or the end time with the
     * outcome, and the device state at that moment.
     */
    void record(AutoTestTask task) {
        long now = SystemStats.getCurrentTime();
        if (task.ended) {
            endTs = now;
            finished = true;
            if (task.state == BlockingState.BLOCKED) {
                result = BlockingState.BLOCKED.toString();
            }
        } else {
            initTs = now;
        }
        recordDeviceState();
    }

    private void recordDeviceState() {
        Context context = Monitor.getAppContext();
        if (context != null) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                batteryLevel = scale > 0 ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale : -1;
                batteryState = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                batteryPlugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            }
            radioOn = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0;
        }

        PerfStats perfStats = AppPrefs.loadPerfStats();
        upTimeSinceTransmission = perfStats.getUpTime();
        appRestarts = perfStats.getAppRestarts();
        deviceRestarts = perfStats.getDeviceRestarts();
        appUptime = (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000;

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        memPrivateDirty = memoryInfo.getTotalPrivateDirty();
        memSharedDirty = memoryInfo.getTotalSharedDirty();
        memPss = memoryInfo.getTotalPss();
    }

    /**
     * One CSV row in the column order of TaskLog's header.
     */
    String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(taskType).append(SEP)
                .append(taskId).append(SEP)
                .append(initTs).append(SEP)
                .append(endTs).append(SEP)
                .append(finished ? 1 : 0).append(SEP)
                .append(result).append(SEP)
                .append(blockingType == null ? "" : blockingType.toString()).append(SEP)
                .append(blockingType == null ? "" : String.valueOf(blockingId)).append(SEP)
                .append(batteryLevel).append(SEP)
                .append(batteryState).append(SEP)
                .append(batteryPlugged).append(SEP)
                .append(radioOn ? 1 : 0).append(SEP)
                .append(upTimeSinceTransmission).append(SEP)
                .append(appRestarts).append(SEP)
                .append(deviceRestarts).append(SEP)
                .append(appUptime).append(SEP)
                .append(memPrivateDirty).append(SEP)
                .append(memSharedDirty).append(SEP)
                .append(memPss);
        return sb.toString();
    }

    /**
     * What goes into the entry's LOGAT tag; task logs with results of their own add them here.
     */
    String getPayload() {
        return describe();
    }
}
