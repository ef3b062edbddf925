/*
 * Follows the call state for at most the task's duration and records each change as a TaskEvent in
 * the task log and in TaskLog. A PhoneStateListener is registered from a private looper, and a
 * delayed post on that same looper ends the task when the time is up. The done flag, guarded by
 * this object's monitor, makes end report only once. It also stops late registrations and
 * callbacks after a call ends, after the timeout or after onCancel.
 */
package app.autotest;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.calls.log.Monitor;

import java.lang.ref.WeakReference;

/**
 * Follows the phone's call state for the task's duration: each change is a TaskEvent in the task
 * log. Finishes when a call ends or when the time is up.
 */
class CallEventRunnable extends AutoTestRunnable implements TaskCallback {

    private final TaskListener listener;
    private final AutoTestTask task;
    private final TaskLog taskLog;

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * True while the last reported state was RINGING or OFFHOOK; only a later IDLE counts as a
     * call ending.
     */
    private boolean inCall = false;
    /**
     * Set by end or onCancel; once true, the registration, callbacks and end all return early.
     */
    private boolean done = false;

    CallEventRunnable(TaskListener listener, AutoTestTask task, TaskLog taskLog) {
        super(listener, task);
        this.listener = listener;
        this.task = task;
        this.taskLog = taskLog;
        callbackRef = new WeakReference<TaskCallback>(this);
    }

    @Override
    public void onStart() {
        listener.onTaskStarted(task);

        Context context = Monitor.getAppContext();
        telephonyManager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // The looper does not exist yet here, which is why end checks handlerThread for null.
            end(false, "no telephony");
            return;
        }

        // The listener is made on the handler thread, so its callbacks arrive on that looper.
        handlerThread = new HandlerThread("CallEventRunnable");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (CallEventRunnable.this) {
                    // A cancel or end that came before this post ran leaves no listener
                    // registered.
                    if (done) {
                        return;
                    }
                    phoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onCallStateChanged(int state, String phoneNumber) {
                            onCallState(state);
                        }
                    };
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the same looper as the call-state callbacks, so it cannot overlap with
                // one. If a call ended first, done is already true and this returns without a
                // second report. A duration of 0 makes it run right after the registration posted
                // just before.
                end(true, "time up");
            }
        }, task.duration);
    }

    private void onCallState(int state) {
        // The event's timestamp is taken when the callback arrives, before the lock is taken.
        TaskEvent event = new TaskEvent(task, "callstate", describeState(state));
        boolean callEnded;
        synchronized (this) {
            if (done) {
                return;
            }
            if (task.log instanceof CallEventLog) {
                CallEventLog log = (CallEventLog) task.log;
                // The events list is locked because CallEventLog.getPayload reads it under the
                // same lock.
                synchronized (log.events) {
                    log.events.add(event);
                }
            }
            // For example, RINGING then OFFHOOK then IDLE ends the task at IDLE, but an IDLE seen
            // with no earlier call does not.
            callEnded = inCall && state == TelephonyManager.CALL_STATE_IDLE;
            inCall = state != TelephonyManager.CALL_STATE_IDLE;
        }
        // TaskLog is written outside this object's lock.
        taskLog.logEvent(event);

        if (callEnded) {
            end(true, "call ended");
        }
    }

    private static String describeState(int state) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                return "RINGING";
            case TelephonyManager.CALL_STATE_OFFHOOK:
                return "OFFHOOK";
            default:
                // Any value other than RINGING and OFFHOOK is reported as IDLE.
                return "IDLE";
        }
    }

    /**
     * Runs once: stops listening, reports the outcome and lets run() return.
     */
    private void end(boolean finished, String result) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            // Removal happens under the same lock that registration takes, so a registration
            // cannot slip in after it.
            stopListening();
        }
        task.log.result = result;
        if (finished) {
            listener.onTaskFinished(task);
        } else {
            listener.onTaskAborted(task);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
        finish();
    }

    private synchronized void stopListening() {
        // Null listener means nothing was registered yet or it was already removed, so calling
        // this twice is harmless.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
    }

    @Override
    public void onCleanup() {
    }

    @Override
    public synchronized void onCancel() {
        // After this, a pending end returns at once without reporting an outcome.
        done = true;
        stopListening();
    }
}
