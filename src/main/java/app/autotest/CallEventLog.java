package app.autotest;

import java.util.ArrayList;
import java.util.List;

/**
 * Log of a call-event task: the call state changes seen during its run.
 */
class CallEventLog extends LogEntry {

    final List<TaskEvent> events = new ArrayList<TaskEvent>();

    CallEventLog(AutoTestTask task) {
        super(task);
    }

    @Override
    String getPayload() {
        StringBuilder sb = new StringBuilder(describe());
        synchronized (events) {
            for (TaskEvent event : events) {
                sb.append("\n").append(event);
            }
        }
        return sb.toString();
    }
}
