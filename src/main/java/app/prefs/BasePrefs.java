/*
 * Wraps reads and writes of one private SharedPreferences file, named from the running settings or
 * by a fixed fallback before start. Each call looks the file up again through Monitor's stored
 * application context, so that context must already be set.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.calls.log.Monitor;
import app.config.TmConfiguration;

/**
 * Reads and writes the SDK's own SharedPreferences file, named by the SDK's settings.
 */
public class BasePrefs {

	static SharedPreferences getPreferences() {
		TmConfiguration settings = Monitor.getSettings();
		String name = settings != null ? settings.getLocalPrefsName() : "ro_core_prefs";
		return Monitor.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static long getStoredFlag() {
		// Returns 0 while the key has never been written.
		return readLongPref("KEY_STORED_FLAG", 0L);
	}

	static int readIntPref(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	static long readLongPref(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	static String readStringPref(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	static boolean readBoolPref(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	static void writeIntPref(String key, int value) {
		// apply writes to disk in the background, while reads see the new value at once.
		getPreferences().edit().putInt(key, value).apply();
	}

	static void writeLongPref(String key, long value) {
		getPreferences().edit().putLong(key, value).apply();
	}

	static void writeStringPref(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	static void writeBoolPref(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).apply();
	}

	/**
	 * Like readStringPref; the value goes to disk at once when written.
	 */
	static String readStringValue(String key, String defValue) {
		return readStringPref(key, defValue);
	}

	static void writeStringValue(String key, String value) {
		// commit writes synchronously on the calling thread and returns whether it succeeded,
		// which is discarded here.
		getPreferences().edit().putString(key, value).commit();
	}
}
