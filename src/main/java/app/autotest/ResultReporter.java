package app.autotest;

import app.calls.log.Monitor;

import java.util.EnumMap;
import java.util.Map;

/**
 * Counts the attempts, successes and failures of each task type; finish() hands the counts to the
 * SDK's next report as an "ATRES" tag and starts over.
 */
class ResultReporter {

    enum ResultType {
        ATTEMPT,
        SUCCESS,
        FAIL
    }

    private final Map<TaskType, int[]> counts = new EnumMap<TaskType, int[]>(TaskType.class);

    synchronized void report(AutoTestTask task, ResultType result) {
        int[] typeCounts = counts.get(task.type);
        if (typeCounts == null) {
            typeCounts = new int[ResultType.values().length];
            counts.put(task.type, typeCounts);
        }
        typeCounts[result.ordinal()]++;
    }

    /**
     * Writes e.g. "AUTOSPEEDTEST{3;2;1}" (attempts; successes; failures) per task type.
     */
    synchronized void finish() {
        if (counts.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<TaskType, int[]> entry : counts.entrySet()) {
            int[] c = entry.getValue();
            sb.append(entry.getKey()).append("{").append(c[0]).append(";").append(c[1]).append(";").append(c[2]).append("}");
        }
        if (Monitor.getInstance() != null) {
            Monitor.getInstance().storeTag("ATRES", sb.toString());
        }
        counts.clear();
    }
}
