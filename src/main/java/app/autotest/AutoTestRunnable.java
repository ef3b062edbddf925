/*
 * Base for task runners the controller hands to its thread pool. run starts the holder and the
 * callback, then keeps its pool thread busy, polling every 500 ms, until cancel or finish sets
 * finished. cancel notifies the callback, after which cleanup calls onCleanup and stops the
 * handler thread; finish cancels the holder without any callback.
 */
package app.autotest;

import android.os.AsyncTask;
import android.os.HandlerThread;

import app.calls.log.Monitor;
import app.util.SdkLog;

import java.lang.ref.WeakReference;

/**
 * Autotest runnable task
 */

abstract class AutoTestRunnable implements Runnable {

    private static final String TAG = AutoTestRunnable.class.getSimpleName();

    /**
     * Weakly held, so run skips the start when the callback has been collected or was never set.
     */
    WeakReference<TaskCallback> callbackRef;
    HandlerThread handlerThread;

    /**
     * Volatile so the polling loop sees a flag set from another thread.
     */
    private volatile boolean finished = false;
    private TaskHolder asyncTask;

    AutoTestRunnable(TaskListener listener, AutoTestTask task) {
        asyncTask = new TaskHolder(listener, task);
    }

    /**
     * Cancel task and resources
     */
    public void cancel() {
        SdkLog.debug(TAG, "AutoTestRunnable call cancel()");

        try {
            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().onCancel();
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }

        cleanup();
    }

    /**
     * Clear resources and callback
     */
    private void cleanup() {
        if(callbackRef != null) {
            if(callbackRef.get() != null) {
                callbackRef.get().onCleanup();
            }
            callbackRef.clear();
            callbackRef = null;
        }

        if(handlerThread != null && handlerThread.isAlive()) {
            handlerThread.interrupt();
            handlerThread.quit();
            handlerThread = null;
        }

        finished = true;
    }

    @Override
    public void run() {
        try {
            if (callbackRef != null && callbackRef.get() != null) {
                if (asyncTask != null) {
                    asyncTask.execute();
                }
                callbackRef.get().onStart();
            }

            // An interrupt, such as the one from the pool's shutdownNow, does not end the loop;
            // only cancel or finish does.
            while (!finished) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }

            SdkLog.debug(TAG, "run() end");
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * Cancels the holder with interrupt allowed and ends run, but unlike cancel it calls no
     * callback.
     */
    public void finish() {
        SdkLog.debug(TAG, "AutoTestRunnable call finish()");

        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }

        finished = true;
    }
}
