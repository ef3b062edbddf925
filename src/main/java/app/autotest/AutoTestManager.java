/*
 * Wraps one AutoTestController and gives the app calls to apply, start and stop test configs and
 * to read its log and state. Starting applies the config, starts tasks and attaches a new
 * ResultReporter; stopping tears the controller's session down and finishes the reporter.
 */
package app.autotest;

import app.calls.log.Monitor;
import app.prefs.AppPrefs;

public class AutoTestManager {

	private ResultReporter resultReporter;
	
	private AutoTestController controller = new AutoTestController();
	
	public void startDefault() {
		startDefaultConfig(false);
	}
	
	public void logEvent(TaskEvent event) {
		if (controller!=null && controller.getTaskLog()!=null) {
			controller.getTaskLog().logEvent(event);
		}
	}
	
	public void startWithConfig(AutoTestConfig config) {
		applyAndStart(config, false);
	}

	/**
	 * When startTasks refuses, stopSession resets the config and clears the stored config string.
	 * The sequence flag is set after applyConfig has read it, so forced autostart takes effect
	 * from the next apply.
	 */
	public void applyAndStart(AutoTestConfig config, boolean sequence) {
		if (controller==null){
			controller = new AutoTestController();
		}
		
		controller.applyConfig(config);
		
		if (!controller.startTasks()) {
			controller.stopSession();
		}
		
		if (sequence) {
			AppPrefs.setAutotestSequenceActive(true);
		}
		
		resultReporter = new ResultReporter();
		controller.setResultReporter(resultReporter);
	}
	
	public void appendLog(StringBuilder strBuilder) {
		if (controller!=null && controller.getTaskLog()!=null) {
			controller.getTaskLog().appendTo(strBuilder);
		}
	}
	
	public void startDefaultConfig(boolean sequence) {
		AutoTestConfig defaultConfig = new AutoTestConfig();
		
		if (defaultConfig.isValid()) {
			applyAndStart(defaultConfig, sequence);
		}
	}
	
	public void stopSafely() {
		stop(false);
	}
	
	/**
	 * Applies a config only when none is current or the new version is higher: against version 3,
	 * an incoming version 3 is ignored and version 4 is applied.
	 */
	public void publishConfig(AutoTestConfig config) {
		AutoTestConfig current = getCurrentConfig();
		if (current == null || (config.version > current.version)) {
			Monitor.getSession().getAutoTestManager().startWithConfig(config);
		}
	}
	
	/**
	 * safe true also clears the sequence flag; stopSafely passes false, which leaves it set.
	 */
	public void stop(boolean safe) {
		if (controller!=null) {
			controller.stopTasks(true);
		}
		if (resultReporter!=null) {
			resultReporter.finish();
		}
		if (safe) {
			AppPrefs.setAutotestSequenceActive(false);
		}
	}
	
	public AutoTestConfig getCurrentConfig() {
		if (controller==null) {
			return null;
		}
		
		return controller.config;
	}
	
	public AutoTestController.AutoTestState getState() {
		return (controller==null)?AutoTestController.AutoTestState.NOT_INITIATED:controller.getState();
	}

}
