/*
 * Holds one observation of a running task with its task type, id, time and a name and value pair.
 */
package app.autotest;

import app.device.SystemStats;

/**
 * Something a running task observed, e.g. a change of the call state.
 */
public class TaskEvent {

    final TaskType taskType;
    final long taskId;
    final long timestamp;
    final String name;
    final String value;

    TaskEvent(AutoTestTask task, String name, String value) {
        this.taskType = task.type;
        this.taskId = task.id;
        // The time is taken when the event is created, not when it is logged.
        this.timestamp = SystemStats.getCurrentTime();
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        // Semicolon-separated fields in the order they are declared.
        return taskType + ";" + taskId + ";" + timestamp + ";" + name + ";" + value;
    }
}
