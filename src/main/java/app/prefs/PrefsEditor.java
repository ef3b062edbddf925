/*
 * Batches writes to the app's shared preferences: the constructor opens one editor on the
 * BasePrefs store, put and remove calls only stage changes on it, and nothing reaches storage
 * until apply is called. Puts with a null or empty key are reported to Monitor as a
 * NullPointerException instead of being staged; remove skips such keys without a report.
 */
package app.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.calls.log.Monitor;

public class PrefsEditor {

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * Lint is suppressed because edit() is called here while apply happens in a later call.
	 */
	@SuppressLint("CommitPrefEdits")
	public PrefsEditor() {
		preferences = BasePrefs.getPreferences();
		editor = preferences.edit();
	}

	private void reportNullKey(String key, Object value) {
		Monitor.reportThrowable(new NullPointerException("key or value have to be referenced - key: " + key + " value: " + value + " editor: " + editor));
	}

	/**
	 * SharedPreferences.Editor.apply updates memory at once and writes to disk in the background,
	 * returning no result.
	 */
	public void apply() {
		editor.apply();
	}

	public void remove(String key) {
		if (key != null && key.length() > 0) {
			editor.remove(key);
		}
	}

	public void putFloat(String key, float value) {
		if (key == null || key.length() == 0) {
			reportNullKey(key, value);
			return;
		}
		editor.putFloat(key, value);
	}

	public void putInt(String key, int value) {
		if (key == null || key.length() == 0) {
			reportNullKey(key, value);
			return;
		}
		editor.putInt(key, value);
	}

	public void putLong(String key, long value) {
		if (key == null || key.length() == 0) {
			reportNullKey(key, value);
			return;
		}
		editor.putLong(key, value);
	}

	public void putString(String key, String value) {
		if (key == null || key.length() == 0) {
			reportNullKey(key, value);
			return;
		}
		editor.putString(key, value);
	}

	public void putBoolean(String key, boolean value) {
		if (key == null || key.length() == 0) {
			reportNullKey(key, value);
			return;
		}
		editor.putBoolean(key, value);
	}
}
