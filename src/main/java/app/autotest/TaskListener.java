package app.autotest;

/**
 * Receives the life cycle of auto-test tasks from their runnables.
 */
interface TaskListener {

    enum EventType {
        TASK_STARTED,
        TASK_PROGRESS,
        TASK_FINISHED,
        TASK_ABORTED
    }

    void onTaskStarted(AutoTestTask task);

    void onTaskProgress(AutoTestTask task);

    void onTaskFinished(AutoTestTask task);

    void onTaskAborted(AutoTestTask task);
}
