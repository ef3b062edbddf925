package app.autotest;

/**
 * Callback driven by an AutoTestRunnable on start, cleanup and cancel.
 */
interface TaskCallback {

    void onStart();

    /**
     * Also runs after onCancel, since cancel always ends in cleanup.
     */
    void onCleanup();

    void onCancel();
}
