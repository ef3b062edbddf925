package app.autotest;

/**
 * Log of a speed-test task: the download and upload speeds and the measurement reports.
 */
class AutoSpeedTestLog extends LogEntry {

    private static final String SEP_ROW = "\n";

    /** kbit/s, -1 when not measured. */
    int downloadKbps = -1;
    int uploadKbps = -1;
    final StringBuilder report = new StringBuilder();

    AutoSpeedTestLog(AutoTestTask task) {
        super(task);
    }

    @Override
    String getPayload() {
        return describe() + SEP_ROW + downloadKbps + ";" + uploadKbps + SEP_ROW + report;
    }
}
