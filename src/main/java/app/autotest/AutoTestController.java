/*
 * Runs scheduled test tasks from an AutoTestConfig by way of alarms and a thread pool, and records
 * how each run ends. applyConfig installs a config, and startTasks checks the allowed place and
 * period, registers this receiver for every task's action and sets alarms. When an alarm's
 * broadcast arrives, onReceive checks eligibility again, builds a runnable for the task's type and
 * hands it to the executor. The runnable reports back through the TaskListener methods, which log
 * the entry, pass it to the ResultReporter and, in sequential mode, arm the next task. stopTasks
 * undoes registration, alarms, wake lock, timestamps and queued work.
 */
package app.autotest;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.PowerManager;

import app.calls.log.Monitor;
import app.device.SystemStats;
import app.geo.GeoUtils;
import app.prefs.AppPrefs;
import app.prefs.PrefsEditor;
import app.services.Device;
import app.services.api.AlarmApi;
import app.services.api.PowerApi;
import app.util.SdkLog;
import app.util.TimeFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AutoTestController extends BroadcastReceiver implements TaskListener {

    /**
     * Static, so every controller instance shares it; notifyListeners holds it while calling each
     * listener.
     */
    private static final Object listenerLock = new Object();

    public enum AutoTestState {
        NOT_INITIATED,
        ONGOING,
        SUSPENDED
    }

    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /*
     * members
     */
    AutoTestConfig config;

    private ThreadPoolExecutor executor;
    private BlockingQueue<Runnable> queue;

    /**
     * Monotonic time of the latest recordTaskStart or recordTaskStop; zero after resetTimestamps,
     * which makes getState report NOT_INITIATED.
     */
    private long startTime = 0;

    /**
     * Appended to a task type's name to form the preference keys holding wall-clock start and stop
     * times, so tasks of the same type share one key pair.
     */
    private String startKeySuffix = "_start_ts";
    private String stopKeySuffix = "_stop_ts";


    private TaskLog taskLog;

    private PowerManager.WakeLock wakeLock = null;
    private ResultReporter resultReporter;
    private Context context;

    /**
     * Receivers of forwarded task events; emptied by stopTasks through clearListeners.
     */
    private List<TaskListener> listeners;

    AutoTestController() {
        createExecutor();
        taskLog = new TaskLog();
        context = Monitor.getAppContext();
        listeners = new ArrayList<>();
    }


    private void createExecutor() {

        /*
         * The corePoolSize you pass to the constructor is the ideal number of threads that the executor will create to handle requests.
         * That's the approximate number of threads to start with and keep in the pool.
         *
         * However, it's not a limit on the absolute number of threads.
         * If the work queue fills up and is full when the executor gets a new request, the executor will create new threads (up to the maximumPoolSize)
         * to take care of the request.
         */

        queue = new LinkedBlockingQueue<Runnable>();

        // The queue is unbounded, so it never reports full. Extra work waits in it rather than
        // adding threads, and the pool stays at cpucount threads. The maximum may not be below it.
        int cpucount = availableCores();
        executor = new ThreadPoolExecutor(cpucount, Math.max(cpucount, 8), 1, keepAliveUnit, queue);

    }

    /**
     * Action and request code decide which PendingIntent matches, extras do not, so cancelAlarm
     * can rebuild this from the task and cancel what scheduleAlarm set. The task id in TASK_EXTRA
     * lets onReceive find the task.
     */
    private PendingIntent createPendingIntent(AutoTestTask task) {
        Intent intent = new Intent(task.getAction());
        intent.putExtra("TASK_EXTRA", task.id);
        return PendingIntent.getBroadcast(Monitor.getAppContext(), 0x01, intent, 0);
    }

    private static int availableCores() {
        // INFO: This is only a snapshot, only available cores
        // at the invocation of this method are measured
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * True only for a task not yet started, and in sequential mode only while no other task has
     * started without ending. A blocked task gets the blocker's type and id written into its log
     * and the BLOCKED state, and onReceive then aborts it. Example: tasks A and B, A started and
     * not ended, B's alarm fires: B is marked as blocked by A.
     */
    private boolean canStartTask(AutoTestTask task) {
        boolean startTask = false;
        boolean sequence = config != null && config.sequential;

        if (!task.started) {
            boolean canStart = true;

            if (sequence) {
                AutoTestTask pendingTask = findPendingTask();
                if (pendingTask != null) {
                    canStart = false;
                    task.log.blockingType = pendingTask.type;
                    task.log.blockingId = pendingTask.id;
                    task.state = BlockingState.BLOCKED;
                }
            }

            startTask = canStart;
        }

        return startTask;
    }

    /**
     * Finds the alarm by rebuilding its PendingIntent, so the task must still have the action it
     * had when scheduled.
     */
    private void cancelAlarm(final AutoTestTask task) {
        PendingIntent pendingIntent = createPendingIntent(task);
        AlarmApi alarmApi = Device.getAlarmApi();
        if (pendingIntent != null) {
            alarmApi.cancelAlarm(pendingIntent);
        }

        SdkLog.debug("RO.AutoTestController", "canceled alarm for task: " + task.type.toString());

    }

    /**
     * The task's delay is passed to SystemStats.scheduleWakeup; the broadcast it fires reaches
     * onReceive only while this receiver is registered for the task's action.
     */
    private void scheduleAlarm(final AutoTestTask task) {
        long timeout = task.delay;

        PendingIntent pendingIntent = createPendingIntent(task);
        SystemStats.scheduleWakeup(pendingIntent, timeout);

        SdkLog.debug("RO.AutoTestController", "alarm  for delayed event set");
    }

    /***************    TaskListener   *****************/
    @Override
    public void onTaskStarted(AutoTestTask task) {
        // Listeners are told before the task is marked started. The start time written here also
        // restarts the window getState measures, and the reporter, if one is set, records an
        // attempt.
        if (task != null) {
            notifyListeners(TaskListener.EventType.TASK_STARTED, task);
            task.started = true;
            task.log.record(task);
            SdkLog.debug("RO.AutoTestController", "task started: " + task.log.describe());

            recordTaskStart(task);

            if (resultReporter != null) {
                resultReporter.report(task, ResultReporter.ResultType.ATTEMPT);
            }
        }
    }

    @Override
    public void onTaskProgress(AutoTestTask task) {
        if (task != null) {
            notifyListeners(TaskListener.EventType.TASK_PROGRESS, task);
        }
    }

    /**
     * Finishing and aborting follow the same steps and differ only in the result reported: mark
     * ended, record and store the log entry, release the task, arm the next task in sequential
     * mode, then stamp the stop time and drop a per-task wake lock. Needs config set, since
     * config.sequential is read without a check.
     */
    @Override
    public void onTaskFinished(AutoTestTask task) {
        if (taskLog != null && task != null) {
            notifyListeners(TaskListener.EventType.TASK_FINISHED, task);
            task.ended = true;
            task.log.record(task);
            taskLog.addEntry(task.log);

            SdkLog.debug("RO.AutoTestController", "task finished - addLogEntry: " + task.log.describe());

            task.release();

            if (config.sequential) {
                scheduleNext(task);
            }

            recordTaskStop(task);
            releaseWakeLockForTask(task, config);

            if (resultReporter != null) {
                resultReporter.report(task, ResultReporter.ResultType.SUCCESS);
            }
        }
    }

    /**
     * Also called by onReceive when a task is blocked or no longer allowed; reports FAIL.
     */
    @Override
    public void onTaskAborted(AutoTestTask task) {
        if (taskLog != null && task != null) {
            notifyListeners(TaskListener.EventType.TASK_ABORTED, task);
            task.ended = true;
            task.log.record(task);
            taskLog.addEntry(task.log);

            SdkLog.debug("RO.AutoTestController", "task aborted - addLogEntry: " + task.log.describe());

            task.release();

            if (config.sequential) {
                scheduleNext(task);
            }

            recordTaskStop(task);
            releaseWakeLockForTask(task, config);

            if (resultReporter != null) {
                resultReporter.report(task, ResultReporter.ResultType.FAIL);
            }
        }
    }

    /**
     * Arms the task after the given one in config order, wrapping around. With three tasks, index
     * 2 arms index 0 and index 1 arms index 2; a task not found in the list gives index -1, which
     * arms index 0.
     */
    private void scheduleNext(AutoTestTask task) {
        if (task != null && config != null && config.tasks != null && !config.tasks.isEmpty()) {
            List<AutoTestTask> tasks = config.tasks;
            int index = tasks.indexOf(task);
            if (index == tasks.size() - 1) {
                AutoTestTask next = tasks.get(0);
                scheduleAlarm(next);
            } else {
                AutoTestTask next = tasks.get(index + 1);
                scheduleAlarm(next);
            }
        }
    }

    /**
     * Runs on whichever thread delivered the event, with the shared lock held for the whole loop.
     */
    private void notifyListeners(TaskListener.EventType event, AutoTestTask task) {
        synchronized (listenerLock) {
            if (listeners.isEmpty()) {
                return;
            }

            for (TaskListener listener : listeners) {
                switch (event) {
                    case TASK_STARTED:
                        listener.onTaskStarted(task);
                        break;

                    case TASK_PROGRESS:
                        listener.onTaskProgress(task);
                        break;

                    case TASK_FINISHED:
                        listener.onTaskFinished(task);
                        break;

                    case TASK_ABORTED:
                        listener.onTaskAborted(task);
                        break;
                }
            }
        }
    }

    private void clearListeners() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
    }

    /**
     * Returns the first task in config order that has started and not ended, or null; canStartTask
     * treats it as the blocker in sequential mode.
     */
    private AutoTestTask findPendingTask() {

        if (config != null && config.tasks != null && !config.tasks.isEmpty()) {
            List<AutoTestTask> tasks = config.tasks;
            for (AutoTestTask task : tasks) {

                if (task.started && !task.ended) {
                    return task;

                }

            }

        }
        return null;

    }

    /**
     * Checks run in order and the first refusal returns false after adding a LogEntry tagged
     * "sar": missing config, autostart off, position outside the fence, time outside the period.
     * Without any period the answer is true once the other checks pass.
     */
    boolean isAllowedAt(long timestamp, double lat, double lon) {
        if (config == null) {
            taskLog.addEntry(new LogEntry("sar", "empty config"));
            return false;
        }

        boolean hasPeriod=false;
        boolean inPeriod=false;

        long periodEnd = config.getPeriodEnd();
        GeoUtils.GeoFix fence = null;

        // Lat and lon of -1 mean no position is known (see isAllowedNow); then the fence stays
        // null and the location check is skipped rather than failed.
        if (config.requiresLocation() && lat != -1 && lon != -1) {
            fence = config.fence;
        }

        if (!config.autostart) {
            taskLog.addEntry(new LogEntry("sar", "no autostart"));
            return false;
        }

        if (fence != null && !GeoUtils.isWithinFence(lat, lon, fence)){
            taskLog.addEntry(new LogEntry("sar", "location fail lat: " + lat + " lon: " + lon));
            return false;
        }

        // A period applies only when both bounds are positive. The range is half-open: with start
        // 1000 and end 2000, 1000 is inside and 2000 is outside.
        if (config.periodStart > 0 && periodEnd > 0) {
            hasPeriod = true;

            if (config.periodStart <= timestamp && timestamp < periodEnd) {
                inPeriod = true;
            } else {
                taskLog.addEntry(new LogEntry("sar", "out of execution period: " + TimeFormat.format(new Date(timestamp))));
            }

        }
        else {
            inPeriod=true;
        }

        if (!hasPeriod || inPeriod) {
            return true; // no execution period set, or timestamp inside it
        }
        else {
            return false;
        }

    }

    void setResultReporter(ResultReporter reporter) {
        this.resultReporter = reporter;
    }

    /**
     * Stops the old config's work before replacing it, because stopTasks reads this.config to find
     * which alarms to cancel; false keeps the stored config string.
     */
    void applyConfig(AutoTestConfig config) {
        if (config == null) {
            return;
        }

        stopTasks(false);


        // While a sequence is active the new config always autostarts; otherwise it inherits the
        // previous config's autostart when that config had tasks, ignoring its own value.
        if (AppPrefs.isAutotestSequenceActive()) {
            config.autostart = true;
        } else {
            if (this.config != null && !this.config.tasks.isEmpty()) {
                config.autostart = this.config.autostart;
            }
        }

        this.config = config;

        this.config.prepare();

        // Gives the log the debug flag it reads in logEvent.
        taskLog.config = this.config;

    }

    /**
     * Returns false without registering anything when there is no config, the current place or
     * time is not allowed, or the task list is empty. Otherwise the receiver is registered before
     * any alarm is set, so the first broadcast is caught.
     */
    boolean startTasks() {

        if (this.config == null) {
            return false;
        }

        // The same time is compared against the period bounds in isAllowedAt and stored as the
        // start and stop preference values.
        long timeStamp = SystemStats.getCurrentTime();

        if (!isAllowedNow(timeStamp)) {
            return false;
        }


        List<AutoTestTask> tasks = this.config.tasks;
        if (tasks == null || (tasks != null && tasks.isEmpty())) {
            return false;
        }

        registerReceiver(tasks);

        acquireWakeLockForConfig(config);

        // Sequential mode arms only the first task, and the rest are chained by scheduleNext as
        // each one finishes or aborts. Otherwise every task gets its own alarm.
        if (config.sequential) {
            scheduleAlarm(tasks.get(0));
        } else {
            for (AutoTestTask task : tasks) {
                scheduleAlarm(task);
            }
        }

        taskLog.setConfigLine(config.toConfigLine());

        // Stamps every task's start and stop keys with the current wall-clock time and sets
        // startTime, so getState reports ONGOING right after a start.
        for (AutoTestTask task : tasks) {
            recordTaskStart(task);
            recordTaskStop(task);
        }

        return true;
    }

    /**
     * Uses the last location known to the Monitor's radio state; without one, -1 for both
     * coordinates tells isAllowedAt to skip the fence.
     */
    private boolean isAllowedNow(long timeStamp) {

        double lat = -1;
        double lon = -1;


        if ((Monitor.getInstance() != null) && Monitor.getInstance().getRadioState() != null && Monitor.getInstance().getRadioState().getLastLocation() != null) {
            Location loc = Monitor.getInstance().getRadioState().getLastLocation();
            lat = loc.getLatitude();
            lon = loc.getLongitude();
        }


        return isAllowedAt(timeStamp, lat, lon);
    }

    /**
     * Does nothing when there is no config or no tasks. With destroyDependencies true it also
     * resets the config and clears the stored config string through stopSession.
     */
    void stopTasks(boolean destroyDependencies) {

        if (this.config == null) {
            return;
        }
        List<AutoTestTask> tasks = this.config.tasks;
        if (tasks == null || (tasks != null && tasks.isEmpty())) {
            return;
        }

        // Alarms are cancelled before the receiver is unregistered; unregistering throws when the
        // receiver is not registered, which unregister catches and logs.
        for (AutoTestTask task : tasks) {
            cancelAlarm(task);
        }

        unregister();


        clearListeners();

        if (destroyDependencies) {
            stopSession();
        }

        // Zeroes startTime, so getState returns NOT_INITIATED from here on.
        resetTimestamps();

        releaseWakeLockForConfig(this.config);

        // Cancels queued runnables and replaces the executor.
        stopAll();

    }

    /**
     * Resets the current config and clears the stored config string; the controller keeps the
     * config object itself.
     */
    void stopSession() {
        if (config != null) {
            config.reset();
        }

        // clear the stored config string
        AppPrefs.setAutotestCfg("");
    }


    /**
     * Lets onReceive ignore broadcasts whose action belongs to no task of the current config.
     */
    private boolean hasTaskAction(final String action) {

        if (config != null && config.tasks != null && !config.tasks.isEmpty()) {
            List<AutoTestTask> tasks = config.tasks;
            for (AutoTestTask task : tasks) {
                if (task.getAction().equals(action)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search by id; returns the first match, or null when there is no config, no tasks or
     * no match.
     */
    AutoTestTask findTaskById(final long id) {

        if (this.config != null && this.config.tasks != null && !this.config.tasks.isEmpty()) {
            List<AutoTestTask> tasks = this.config.tasks;
            for (AutoTestTask task : tasks) {
                if (task.id == id) {
                    return task;
                }
            }
        }
        return null;
    }

    TaskLog getTaskLog() {
        return taskLog;
    }

    /**
     * NOT_INITIATED until a start or stop time is recorded. After that the state is SUSPENDED once
     * the time since the latest record reaches 1.25 times the config timeout, and ONGOING before
     * that. With a timeout of 60000 the limit is 75000: a gap of 74999 is ONGOING and 75000 is
     * SUSPENDED. The difference is compared without unit conversion.
     */
    AutoTestState getState() {
        AutoTestState state = AutoTestState.NOT_INITIATED;

        if (config == null || startTime == 0) {
            return state;
        }

        long timeoutDiff = (long) (config.getTimeout() * 1.25f);
        long timeStamp = SystemStats.getMonotonicTime();
        long diff = Math.abs(timeStamp - startTime);

        if (diff >= timeoutDiff) {
            state = AutoTestState.SUSPENDED;
        } else {
            state = AutoTestState.ONGOING;
        }

        return state;
    }

    /**
     * Sets startTime to monotonic time for getState and stores wall-clock time under the task
     * type's start key.
     */
    private void recordTaskStart(AutoTestTask task) {
        startTime = SystemStats.getMonotonicTime();
        PrefsEditor ed = new PrefsEditor();
        ed.putLong(task.type.toString() + startKeySuffix, SystemStats.getCurrentTime());
        ed.apply();
    }

    /**
     * Clears both keys for every TaskType, not only the types in the config.
     */
    private void resetTimestamps() {
        startTime = 0;
        PrefsEditor editor = new PrefsEditor();

        for (TaskType type : TaskType.values()) {
            editor.putLong(type.toString() + startKeySuffix, 0);
            editor.putLong(type.toString() + stopKeySuffix, 0);
            editor.apply();
        }
    }

    /**
     * Also moves startTime, so a stop restarts the window getState measures just as a start does.
     */
    private void recordTaskStop(AutoTestTask task) {
        startTime = SystemStats.getMonotonicTime();
        PrefsEditor editor = new PrefsEditor();
        editor.putLong(task.type.toString() + stopKeySuffix, SystemStats.getCurrentTime());
        editor.apply();
    }

    /**
     * Releases any held lock first, so this controller holds at most one lock at a time.
     * FULL_WAKE_LOCK keeps the screen and CPU on. Failures are logged, not thrown.
     */
    private void acquireWakeLock() {

        try {
            PowerApi powerApi = Device.getPowerApi();

            releaseWakeLock();
            if (wakeLock == null) {
                wakeLock = powerApi.newWakeLock(PowerManager.FULL_WAKE_LOCK, "APC Sequence Wakelock");
                if (wakeLock != null) {
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }

    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    private void cancelRunnable(AutoTestRunnable runnable) {
        try {
            runnable.cancel();
        } catch (Throwable throwable) {
            Monitor.reportThrowable(throwable);
        }
    }

    private void unregister() {
        try {
            if (context != null) {
                context.unregisterReceiver(this);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    /**
     * A task gets a lock when it asks for one or the config keeps the device awake; in the latter
     * case the config-level lock is released and taken again.
     */
    private void acquireWakeLockForTask(AutoTestTask task, AutoTestConfig config) {
        if (task.holdsWakeLock || config.keepAwake) {
            acquireWakeLock();
        }
    }

    /**
     * Only task-level locks are released here; when the config keeps the device awake, the lock
     * stays until stopTasks releases it.
     */
    private void releaseWakeLockForTask(AutoTestTask task, AutoTestConfig config) {
        if (task.holdsWakeLock && !config.keepAwake) {
            releaseWakeLock();
        }
    }

    private void acquireWakeLockForConfig(AutoTestConfig config) {
        if (config.keepAwake) {
            acquireWakeLock();
        }
    }

    private void releaseWakeLockForConfig(AutoTestConfig config) {
        if (config.keepAwake) {
            releaseWakeLock();
        }
    }

    /**
     * One filter carries every task's action and is registered on the context taken from Monitor
     * in the constructor.
     */
    private void registerReceiver(List<AutoTestTask> tasks) {

        IntentFilter filter = new IntentFilter();

        for (AutoTestTask task : tasks) {
            filter.addAction(task.getAction());
        }

        if (context != null) {
            context.registerReceiver(this, filter);
        }

    }

    /**
     * Only runnables still waiting in the queue are cancelled; ones a worker has already taken are
     * reached by shutdownNow's interrupt.
     */
    private void stopAll() {

        AutoTestRunnable[] runnables = new AutoTestRunnable[queue.size()];

        queue.toArray(runnables);

        synchronized (this) {
            for (int i = 0; i < runnables.length; i++) {
                cancelRunnable(runnables[i]);
            }
        }

        // A shut-down executor rejects new work, so a fresh one is built for the next start.
        executor.shutdownNow();

        createExecutor();
    }


    /**
     * Handles an alarm broadcast for one task. The broadcast is dropped without effect when its
     * action is not a task action, it carries no TASK_EXTRA, or no task has that id. Exceptions
     * are caught and logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            String action = intent.getAction();
            if (action == null || !hasTaskAction(action)) {
                return;
            }

            SdkLog.debug("RO.AutoTestController", "received intent: " + action);

            if (!intent.hasExtra("TASK_EXTRA")) {
                return;
            }

            long taskId = intent.getLongExtra("TASK_EXTRA", 0);
            final AutoTestTask task = findTaskById(taskId);
            if (task == null) {
                return;
            }

            // Eligibility is checked again at fire time. If it fails, the task is aborted first,
            // which in sequential mode arms the next task, and stopTasks(true) then cancels every
            // alarm, including that one, and tears the session down.
            long timeStamp = SystemStats.getCurrentTime();
            boolean isEligible = isAllowedNow(timeStamp);

            if (!isEligible) {
                onTaskAborted(task);
                stopTasks(true);
                return;
            }

            AutoTestRunnable runnable = null;

            // Taken before the type check, so a task aborted below releases a task-level lock
            // again in onTaskAborted.
            acquireWakeLockForTask(task, config);

            // Each known type gets a fresh log of its own kind before canStartTask, so blocking
            // details land in that new log. UNDEFINED gets neither a log nor a runnable; other
            // types get a plain LogEntry and no runnable.
            switch (task.type) {
                case DATA_TRANSMISSION_TASK:
                    task.log = new LogEntry(task);
                    if (canStartTask(task)) {
                        runnable = new DataTransmissionRunnable(this, task);
                    } else {
                        onTaskAborted(task);
                    }
                    break;

                case CALLEVENT:
                    task.log = new CallEventLog(task);
                    if (canStartTask(task)) {
                        runnable = new CallEventRunnable(this, task, taskLog);
                    } else {
                        onTaskAborted(task);
                    }
                    break;

                case AUTOSPEEDTEST:
                    task.log = new AutoSpeedTestLog(task);
                    if (canStartTask(task)) {
                        runnable = new AutoSpeedTestRunnable(this, task);
                    } else {
                        onTaskAborted(task);
                    }
                    break;

                case UNDEFINED:
                    break;
                default:
                    task.log = new LogEntry(task);
                    break;
            }

            // Stores the runnable, or null when none was built.
            task.runnable = runnable;

            // Each runnable occupies a pool thread until it finishes, so beyond cpucount running
            // tasks the rest wait in the queue; on a four-core device the fifth task waits.
            if (runnable != null) {
                executor.execute(runnable);
            }
            // Outside sequential mode a task re-arms its own alarm each time it fires, so it
            // repeats after every delay; sequential mode chains through scheduleNext instead.
            if (!config.sequential) {
                scheduleAlarm(task);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }

    }

}
