/*
 * Collects the log entries of ended tasks. Each added entry is stored as an indexed LOGAT tag
 * through the Monitor, preceded by a version marker the first time after creation or a reset, and
 * written as a row to a day-named CSV file. appendTo hands out the config line and resets the
 * entries. logEvent prints events to the Android log only when the config has debug set.
 */
package app.autotest;

import android.util.Base64;
import android.util.Log;

import app.calls.log.Monitor;
import app.device.SystemStats;
import app.util.SdkLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TaskLog {

	AutoTestConfig config=null;

	/**
	 * True until the first entry after a reset; clearEntries sets it again.
	 */
	private boolean headerPending = true;

	private String configLine = "";

	private List<LogEntry> entries =  new ArrayList<LogEntry>();
	
	private void writeVersionMarker() {
		if (Monitor.getInstance()!=null){
			Monitor.getInstance().storeTag("LOGAT", "v{5}");
		}
		headerPending=false;
	}
	
	private void clearEntries() {
		if (entries!=null){
			entries.clear();
		}
		
		headerPending = true;
	}
	
	private String buildCsvHeader() {
		String sep = ";";
		StringBuilder sb = new StringBuilder();
		
		sb.append("TaskType")
		.append(sep)
		.append("TaskID")
		.append(sep)
		.append("TaskInit TS")
		.append(sep)
		.append("TaskEnd TS")
		.append(sep)
		.append("TaskFinished")
		.append(sep)
		.append("TaskResult")
		.append(sep)
		.append("BlockingTaskType")
		.append(sep)
		.append("BlockingTaskID")
		.append(sep)
		.append("BatteryLevel [%]")
		.append(sep)
		.append("BatteryState")
		.append(sep)
		.append("BatteryPluggedState")
		.append(sep)
		.append("RadioOn")
		.append(sep)
		.append("AppUpTimeSinceLastProfileTransmission [s]")
		.append(sep)
		.append("AppRestartsSinceLastProfileTransmission [n]")
		.append(sep)
		.append("DeviceRestartsSinceLastProfileTransmission [n]")
		.append(sep)
		.append("AppUptime [s]")
		.append(sep)
		.append("MemoryTotalPrivateDirty [kB]")
		.append(sep)
		.append("MemoryTotalSharedDirty [kB]")
		.append(sep)
		.append("MemoryTotalPss [kB]");

		return sb.toString();
	}
	
	/**
	 * Empty when no config line is set, so appendTo adds nothing; a line of "a" gives "ATCFG{a}".
	 */
	private String buildConfigLine() {
		StringBuilder sb = new StringBuilder();	
		
		if (configLine.length() > 0) {
			sb.append("ATCFG{").append(configLine).append("}");
		}
		
		return sb.toString();
	}
	
	void logEvent(TaskEvent event) {
		if (config!=null && config.debug) {
			Log.i("RO_APCLog", event.toString());
		}
	}
	
	void addEntry(LogEntry entry) {
		if (entries==null || entry == null) {
			return;
		}
		
		if (headerPending) {
			writeVersionMarker();
		}
		
		entries.add(entry);

		if (Monitor.getInstance()!=null) {
			// The index counts from zero since the last reset, so the first entry is tagged e0 and
			// the second e1. NO_WRAP keeps the Base64 on one line inside the braces.
			Monitor.getInstance().storeTag("LOGAT", "e" + (entries.size() - 1) + "{" + Base64.encodeToString(entry.getPayload().getBytes(), Base64.NO_WRAP) + "}");
		}

		// The row is one cell holding describe(), so any column split is whatever describe
		// produces.
		List<String[]> data = new ArrayList<String[]>();
		data.add(new String[]{entry.describe()});

		// One file per calendar day, named by the yyyy_MM_dd pattern of the current time.
		String filename = "AutoTestDump_" + new SimpleDateFormat("yyyy_MM_dd").format(SystemStats.getCurrentTime());
		SdkLog.writeCsv(filename, buildCsvHeader(), data);
	} 
	
	void setConfigLine(String configLine) {
		this.configLine = configLine;
	}
	
	
	/**
	 * Append the config line to the supplied buffer and reset
	 * the log state to initial (no entries)
	 * 
	 * @param out StringBuilder to which the config line is appended
	 */
	public void appendTo(StringBuilder out) {
		
		String configTag = buildConfigLine();
		if (configTag!=null && configTag.length() > 0) {
			out.append(configTag);
		}
		
		// Runs even when no config line exists, so entry indices restart at e0 and the version
		// marker is written again with the next entry.
		clearEntries();		
	}	
}
