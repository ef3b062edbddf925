package app.autotest;

/**
 * One task of an auto-test campaign: what runs, how long after its alarm is armed, and the state
 * of its current run.
 */
class AutoTestTask {

    private static final String ACTION_PREFIX = "app.autotest.action.TASK_";

    long id;
    TaskType type = TaskType.UNDEFINED;

    /** Time from arming the alarm to its firing, in ms. */
    long delay;

    /** Longest time the task may run, in ms (used by call events). */
    long duration;

    boolean holdsWakeLock;

    boolean started = false;
    boolean ended = false;
    BlockingState state;
    LogEntry log;
    AutoTestRunnable runnable;

    AutoTestTask(long id, TaskType type, long delay, long duration, boolean holdsWakeLock) {
        this.id = id;
        this.type = type;
        this.delay = delay;
        this.duration = duration;
        this.holdsWakeLock = holdsWakeLock;
        this.log = new LogEntry(this);
    }

    /**
     * Unique per task id, since all alarms share one request code and differ only by action.
     */
    String getAction() {
        return ACTION_PREFIX + id;
    }

    /**
     * Readies the task for its next run; the log of the last run stays until the next alarm.
     */
    void release() {
        started = false;
        ended = false;
        state = null;
        runnable = null;
    }
}
