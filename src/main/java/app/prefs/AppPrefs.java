/*
 * Static typed getters and setters over the app's shared preference store, each handing a key and
 * a default to the inherited BasePrefs read/write helpers. Grouped updates (random ids, core
 * library version, transmission and performance stats, server-pushed value lists) stage several
 * puts on one PrefsEditor and apply them together. Three random ids are created on first read and
 * recreated after resetRandomIds blanks them. loadPerfStats, loadTransmissionStats and
 * saveTrafficStats share the prf.* and tx.* keys, so key names must stay in step across them.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.calls.log.Monitor;
import app.calls.log.PerfStats;
import app.config.TmConfiguration;
import app.device.SystemStats;
import app.screen.ScreenState;
import app.telephony.OperatorInfo;
import app.util.IoUtils;

import java.security.SecureRandom;
import java.util.Random;

public class AppPrefs extends BasePrefs {

	/**
	 * Value types a reset entry can name in applyValueList; UNKNOWN covers any unrecognised type
	 * code, and entries of that type are skipped.
	 */
	public enum ValueType {
		UNKNOWN,
		STRING,
		INTEGER,
		LONG,
		FLOAT,
		BOOLEAN,
	}

	public static long getStoredFlag() {
		return BasePrefs.getStoredFlag();
	}

	public static int readIntPref(String key, int defValue) {
		return BasePrefs.readIntPref(key, defValue);
	}

	public static long readLongPref(String key, long defValue) {
		return BasePrefs.readLongPref(key, defValue);
	}

	public static String readStringPref(String key, String defValue) {
		return BasePrefs.readStringPref(key, defValue);
	}

	public static long getLastCallTs(long defValue) {
		return readLongPref("KEY_LAST_CALL_TS", defValue);
	}

	public static void setLastCallTs(long value) {
		writeLongPref("KEY_LAST_CALL_TS", value);
	}

	/**
	 * Falls back to the STATE_UNKNOWN code, so a device that never stored a display state reads as
	 * unknown.
	 */
	public static int getDisplayState() {
		return readIntPref("PREFKEY_DISPLAY_STATE", ScreenState.DisplayState.STATE_UNKNOWN.getCode());
	}

	public static void setDisplayState(int state) {
		writeIntPref("PREFKEY_DISPLAY_STATE", state);
	}

	public static long getScreenLastTrigger(long defValue) {
		return readLongPref("screen.lasttrigger", defValue);
	}

	public static void setScreenLastTrigger(long value) {
		writeLongPref("screen.lasttrigger", value);
	}

	public static long getAppUsageQueryTs(long defValue) {
		return readLongPref("KEY_APP_USAGE_QUERY_TS", defValue);
	}

	public static void setAppUsageQueryTs(long value) {
		writeLongPref("KEY_APP_USAGE_QUERY_TS", value);
	}

	public static long getAppUsageWifiQueryTs(long defValue) {
		return readLongPref("KEY_APP_USAGE_WIFI_QUERY_TS", defValue);
	}

	public static void setAppUsageWifiQueryTs(long value) {
		writeLongPref("KEY_APP_USAGE_WIFI_QUERY_TS", value);
	}

	public static long getAppUsageMobileQueryTs(long defValue) {
		return readLongPref("KEY_APP_USAGE_MOBILE_QUERY_TS", defValue);
	}

	public static void setAppUsageMobileQueryTs(long value) {
		writeLongPref("KEY_APP_USAGE_MOBILE_QUERY_TS", value);
	}

	/**
	 * Reads random id 2 as a 64-bit number, creating and storing the id first if it is empty.
	 */
	public static Long getRandomIdAsLong() {
		String id = getRandomId2();
		if (id == null) {
			return null;
		}

		// Ids longer than 8 characters are split after the eighth hex digit and each half is
		// parsed on its own, because Long.parseLong with radix 16 rejects a 16-digit value whose
		// top bit is set. Example: "80000000000000ff" gives 0x80000000 shifted left 32 bits OR
		// 0xff, a negative long, where parsing the whole string would throw. Ids of 8 or fewer
		// digits are parsed whole, so "1f" gives 31.
		if (id.length() > 8) {
			String high = id.substring(0, 8);
			String low = id.substring(8);
			return (Long.parseLong(high, 16) << 32) | Long.parseLong(low, 16);
		} else {
			return Long.parseLong(id, 16);
		}
	}

	public static long getLastStDl() {
		return readLongPref("KEY_LAST_ST_DL", 0L);
	}

	public static void setLastStDl(long value) {
		writeLongPref("KEY_LAST_ST_DL", value);
	}

	public static long getLastStDlTs() {
		return readLongPref("KEY_LAST_ST_DL_TS", 0L);
	}

	public static void setLastStDlTs(long value) {
		writeLongPref("KEY_LAST_ST_DL_TS", value);
	}

	public static int getRebootNumber() {
		return readIntPref("reboot.number", 0);
	}

	public static void setRebootNumber(int value) {
		writeIntPref("reboot.number", value);
	}

	/**
	 * The default is the current time, so with nothing stored the trigger looks as if it happened
	 * just now.
	 */
	public static long getFacetimeLastTrigger() {
		return readLongPref("facetime.lasttrigger", SystemStats.getCurrentTime());
	}

	public static void setFacetimeLastTrigger(long value) {
		writeLongPref("facetime.lasttrigger", value);
	}

	/**
	 * One key per radio access technology: the rat string is appended to the key, so rat "LTE"
	 * reads KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_LTE, with null as the default.
	 */
	public static String getSignalLevelSourceRatValidity(String rat) {
		return readStringPref("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, null);
	}

	public static void setSignalLevelSourceRatValidity(String rat, String value) {
		writeStringPref("KEY_SIGNAL_LEVEL_SOURCE_RAT_VALIDITY_" + rat, value);
	}

	/**
	 * Stored as the JSON text of the OperatorInfo, which getSimOperatorInfo turns back into an
	 * object.
	 */
	public static void setSimOperatorInfo(OperatorInfo value) {
		writeStringPref("simOperatorInfo", value.toJsonObject().toString());
	}

	/**
	 * Passes an empty string to OperatorInfo.fromString when nothing is stored, so the result for
	 * that case depends on fromString.
	 */
	public static OperatorInfo getSimOperatorInfo() {
		return OperatorInfo.fromString(readStringPref("simOperatorInfo", ""));
	}

	/**
	 * Returns a lasting random id, creating it on first use: an empty or absent value makes 8
	 * fresh SecureRandom bytes, hex-encodes and stores them, so later calls return the same string
	 * until resetRandomIds blanks it.
	 */
	public static String getRandomId1() {
		String id = readStringPref("KEY_RANDOM_ID_1", "");

		if (TextUtils.isEmpty(id)) {
			Random rnd = new SecureRandom();
			byte[] rndBytes = new byte[8];
			rnd.nextBytes(rndBytes);

			id = IoUtils.toHex(rndBytes);
			writeStringPref("KEY_RANDOM_ID_1", id);
		}

		return id;
	}

	/**
	 * Same lazy scheme as getRandomId1 under its own key; getRandomIdAsLong parses this id.
	 */
	public static String getRandomId2() {
		String id = readStringPref("KEY_RANDOM_ID_2", "");

		if (TextUtils.isEmpty(id)) {
			Random rnd = new SecureRandom();
			byte[] rndBytes = new byte[8];
			rnd.nextBytes(rndBytes);

			id = IoUtils.toHex(rndBytes);
			writeStringPref("KEY_RANDOM_ID_2", id);
		}

		return id;
	}

	/**
	 * Same lazy scheme under KEY_RANDOM_ID_3.
	 */
	public static String getRandomId3() {
		String id = readStringPref("KEY_RANDOM_ID_3", "");

		if (TextUtils.isEmpty(id)) {
			Random rnd = new SecureRandom();
			byte[] rndBytes = new byte[8];
			rnd.nextBytes(rndBytes);

			id = IoUtils.toHex(rndBytes);
			writeStringPref("KEY_RANDOM_ID_3", id);
		}

		return id;
	}

	/**
	 * Writes empty strings rather than removing the keys; the getters treat empty as absent, so
	 * each id is regenerated on its next read. One editor and one apply put the three changes in a
	 * single batch.
	 */
	public static void resetRandomIds() {
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putString("KEY_RANDOM_ID_1", "");
		prefsEditor.putString("KEY_RANDOM_ID_2", "");
		prefsEditor.putString("KEY_RANDOM_ID_3", "");
		prefsEditor.apply();
	}

	public static void setNotificationLastTrigger(long value) {
		writeLongPref("notification.lasttrigger", value);
	}

	public static long getNotificationLastTrigger(long defValue) {
		return readLongPref("notification.lasttrigger", defValue);
	}

	public static int getLastRat() {
		return readIntPref("KEY_LAST_RAT", 0);
	}

	public static void setLastRat(int value) {
		writeIntPref("KEY_LAST_RAT", value);
	}

	public static long getLastRatSsTs() {
		// An absent timestamp reads as the current time.
		return readLongPref("KEY_LAST_RAT_SS_TS", SystemStats.getCurrentTime());
	}

	public static void setLastRatSsTs(long value) {
		writeLongPref("KEY_LAST_RAT_SS_TS", value);
	}

	public static int getDurationLastCall() {
		return readIntPref("PREFKEY_DURATION_LAST_CALL", 0);
	}

	public static void setDurationLastCall(int duration) {
		writeIntPref("PREFKEY_DURATION_LAST_CALL", duration);
	}

	public static int getSeverity() {
		return readIntPref("KEY_SEVERITY", 0);
	}

	public static void setSeverity(int value) {
		writeIntPref("KEY_SEVERITY", value);
	}

	public static long getSeverityTs() {
		return readLongPref("KEY_SEVERITY_TS", 0L);
	}

	public static void setSeverityTs(long value) {
		writeLongPref("KEY_SEVERITY_TS", value);
	}

	public static long getLastDbStoreTransaction() {
		// An absent transaction time reads as the current time.
		return readLongPref("bat.last_db_store_transaction", SystemStats.getCurrentTime());
	}

	public static void setLastDbStoreTransaction(long value) {
		writeLongPref("bat.last_db_store_transaction", value);
	}

	public static boolean isHeartBeatState() {
		return readBoolPref("KEY_HEART_BEAT_STATE", false);
	}

	public static void setHeartBeatState(boolean value) {
		writeBoolPref("KEY_HEART_BEAT_STATE", value);
	}

	public static void setSchemeId(int value) {
		writeIntPref("KEY_SCEME_ID", value);
	}

	public static void setLastCallLogAppend(Long value) {
		writeLongPref("PREFKEY_LAST_CALL_LOG_APPEND", value);
	}

	/**
	 * -1 is the default when no append time has been stored.
	 */
	public static Long getLastCallLogAppend() {
		return readLongPref("PREFKEY_LAST_CALL_LOG_APPEND", -1);
	}

	public static void setLastRilLogAppend(Long value) {
		writeLongPref("PREFKEY_LAST_RIL_LOG_APPEND", value);
	}

	public static Long getLastRilLogAppend(long defValue) {
		return readLongPref("PREFKEY_LAST_RIL_LOG_APPEND", defValue);
	}

	public static long getLastDailyMsgPacked() {
		return readLongPref("KEY_LAST_DAILY_MSG_PACKED", 0L);
	}

	public static void setLastDailyMsgPacked(long value) {
		writeLongPref("KEY_LAST_DAILY_MSG_PACKED", value);
	}

	public static void setDeviceRootState(boolean value) {
		writeBoolPref("KEY_DEVICE_ROOT_STATE", value);
	}

	public static boolean isDeviceRootState() {
		return readBoolPref("KEY_DEVICE_ROOT_STATE", false);
	}

	public static void setOptInTs(long value) {
		writeLongPref("KEY_OPT_IN_TS", value);
	}

	/**
	 * -1 is the default when no opt-in time has been stored.
	 */
	public static long getOptInTs() {
		return readLongPref("KEY_OPT_IN_TS", -1L);
	}

	public static void setOptInOut(int value) {
		writeIntPref("KEY_OPT_INOUT", value);
	}

	/**
	 * Tri-state result: null when unset, true for a stored positive value, false for 0 or a
	 * negative one. Storing -4242 itself would also read back as null.
	 */
	public static Boolean getOptInOut() {
		// -4242 marks a value that was never stored
		int optInOut = readIntPref("KEY_OPT_INOUT", -4242);
		return optInOut == -4242 ? null : optInOut > 0;
	}

	public static void setTmUpdate(boolean value) {
		writeBoolPref("KEY_TM_UPDATE", value);
	}

	public static void setTmNew(boolean value) {
		writeBoolPref("KEY_TM_NEW", value);
	}

	public static int getLastVersionCode() {
		return readIntPref("KEY_LAST_VERSION_CODE", 0);
	}

	public static void setLastVersionCode(int value) {
		writeIntPref("KEY_LAST_VERSION_CODE", value);
	}

	public static int getSpeedtestDay() {
		return readIntPref("KEY_SPEEDTEST_DAY", 0);
	}

	public static void setSpeedtestDay(int value) {
		writeIntPref("KEY_SPEEDTEST_DAY", value);
	}

	public static int getSpeedtestCountWifi() {
		return readIntPref("KEY_SPEEDTEST_COUNT_WIFI", 0);
	}

	public static void setSpeedtestCountWifi(int value) {
		writeIntPref("KEY_SPEEDTEST_COUNT_WIFI", value);
	}

	public static int getSpeedtestCountMobile() {
		return readIntPref("KEY_SPEEDTEST_COUNT_MOBILE", 0);
	}

	public static void setSpeedtestCountMobile(int value) {
		writeIntPref("KEY_SPEEDTEST_COUNT_MOBILE", value);
	}

	public static int getSpeedtestNumWifi() {
		return readIntPref("KEY_SPEEDTEST_NUM_WIFI", 0);
	}

	public static void setSpeedtestNumWifi(int value) {
		writeIntPref("KEY_SPEEDTEST_NUM_WIFI", value);
	}

	public static int getSpeedtestNumMobile() {
		return readIntPref("KEY_SPEEDTEST_NUM_MOBILE", 0);
	}

	public static void setSpeedtestNumMobile(int value) {
		writeIntPref("KEY_SPEEDTEST_NUM_MOBILE", value);
	}

	public static long getSpeedtestTs() {
		return readLongPref("KEY_SPEEDTEST_TS", 0L);
	}

	public static void setSpeedtestTs(long value) {
		writeLongPref("KEY_SPEEDTEST_TS", value);
	}

	public static int getNumMessages() {
		return readIntPref("KEY_NUM_MESSAGES", 0);
	}

	public static void setNumMessages(int value) {
		writeIntPref("KEY_NUM_MESSAGES", value);
	}

	public static long getNumMessagesTs() {
		return readLongPref("KEY_NUM_MESSAGES_TS", 0L);
	}

	public static void setNumMessagesTs(long value) {
		writeLongPref("KEY_NUM_MESSAGES_TS", value);
	}

	public static void setUnknownTetheringInterface(String value) {
		writeStringPref("PREFKEY_UNKNOWN_TETHERING_INTERFACE", value);
	}

	public static String getUnknownTetheringInterface() {
		return readStringPref("PREFKEY_UNKNOWN_TETHERING_INTERFACE", null);
	}

	public static String getDeviceId() {
		return readStringPref("KEY_DEVICE_ID", "");
	}

	public static void setDeviceId(String value) {
		writeStringPref("KEY_DEVICE_ID", value);
	}

	public static long getTaskDefId() {
		return readLongPref("KEY_TASK_DEF_ID", 0L);
	}

	public static void setTaskDefId(long value) {
		writeLongPref("KEY_TASK_DEF_ID", value);
	}

	public static long getAutoTestMsgTrans() {
		return readLongPref("KEY_AUTO_TEST_MSG_TRANS", 0L);
	}

	public static void setAutoTestMsgTrans(long value) {
		writeLongPref("KEY_AUTO_TEST_MSG_TRANS", value);
	}

	public static String getAnonModes() {
		return readStringPref("KEY_ANON_MODES", "");
	}

	public static void setAnonModes(String value) {
		writeStringPref("KEY_ANON_MODES", value);
	}

	public static String getAutotestCfg() {
		return readStringPref("KEY_AUTOTEST_CFG", "");
	}

	public static void setAutotestCfg(String value) {
		writeStringPref("KEY_AUTOTEST_CFG", value);
	}

	public static boolean isAutotestSequenceActive() {
		return readBoolPref("KEY_AUTOTEST_SEQUENCE_ACTIVE", false);
	}

	public static void setAutotestSequenceActive(boolean value) {
		writeBoolPref("KEY_AUTOTEST_SEQUENCE_ACTIVE", value);
	}

	/**
	 * Goes through readStringValue and writeStringValue instead of the *Pref helpers, as do
	 * getLimitsData and setLimitsData; each getter uses the same pair as its setter.
	 */
	public static String getLimitsVoice() {
		return readStringValue("KEY_LIMITS_VOICE", "");
	}

	public static void setLimitsVoice(String value) {
		writeStringValue("KEY_LIMITS_VOICE", value);
	}

	public static String getLimitsData() {
		return readStringValue("KEY_LIMITS_DATA", "");
	}

	public static void setLimitsData(String value) {
		writeStringValue("KEY_LIMITS_DATA", value);
	}

	public static String getOuiEasybox() {
		return readStringPref("KEY_OUI_EASYBOX", "");
	}

	public static void setOuiEasybox(String value) {
		writeStringPref("KEY_OUI_EASYBOX", value);
	}

	public static String getOuiFritzbox() {
		return readStringPref("KEY_OUI_FRITZBOX", "");
	}

	public static void setOuiFritzbox(String value) {
		writeStringPref("KEY_OUI_FRITZBOX", value);
	}

	public static String getLastNrHash() {
		return readStringPref("PREFKEY_LAST_NR_HASH", null);
	}

	public static void setLastNrHash(String value) {
		writeStringPref("PREFKEY_LAST_NR_HASH", value);
	}

	/**
	 * -1 is the default when no hash timestamp has been stored.
	 */
	public static Long getLastNrHashTimestamp() {
		return readLongPref("PREFKEY_LAST_NR_HASH_TIMESTAMP", -1L);
	}

	public static void setLastNrHashTimestamp(Long timestamp) {
		writeLongPref("PREFKEY_LAST_NR_HASH_TIMESTAMP", timestamp);
	}

	public static int getCoreLibVersionCode() {
		return readIntPref("KEY_LAST_CORELIB_VERSION_CODE", 0);
	}

	public static String getCoreLibVersion() {
		return readStringPref("KEY_LAST_CORELIB_VERSION", "");
	}

	/**
	 * Stages the version code and the version name on one editor so both are applied together.
	 */
	public static void saveCoreLibVersion(int versionCode, String version) {
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putInt("KEY_LAST_CORELIB_VERSION_CODE", versionCode);
		prefsEditor.putString("KEY_LAST_CORELIB_VERSION", version);
		prefsEditor.apply();
	}

	public static void setTmServiceOffTimestamp(long timestamp) {
		writeLongPref("KEY_TIMESTAMP_TM_SERVICE_OFF", timestamp);
	}

	public static long getTmServiceOffTimestamp() {
		// -1 is the default when no service-off time has been stored.
		return readLongPref("KEY_TIMESTAMP_TM_SERVICE_OFF", -1L);
	}

	public static long getTxLastAggMp() {
		return readLongPref("tx.l.aggmp", 0);
	}

	public static void setTxLastAggMp(long value) {
		writeLongPref("tx.l.aggmp", value);
	}

	/**
	 * Reads the four tx counters straight from SharedPreferences with 0 for any missing key;
	 * saveTrafficStats writes the same keys.
	 */
	public static TransmissionStats loadTransmissionStats() {
		TransmissionStats stats = new TransmissionStats();

		SharedPreferences sp = getPreferences();
		stats.txNumber = sp.getInt("tx.number", 0);
		stats.txSuccess = sp.getInt("tx.success", 0);
		stats.txFailed = sp.getInt("tx.failed", 0);
		stats.txDropped = sp.getInt("tx.dropped", 0);
		return stats;
	}

	/**
	 * Loading also writes: prf.rsa, prf.rsd and the new prf.ldrt are stored before returning.
	 */
	public static PerfStats loadPerfStats() {
		PerfStats stats = new PerfStats();
		SharedPreferences sp = getPreferences();
		// Restores the values last written by saveTrafficStats or loadPerfStats, with 0 for
		// missing keys.
		stats.setLastLoadTime(sp.getLong("prf.lt", 0));
		stats.setUpTime(sp.getInt("prf.ut", 0));
		stats.setAppRestarts(sp.getInt("prf.rsa", 0));
		stats.setDeviceRestarts(sp.getInt("prf.rsd", 0));
		stats.setMemoryPeak(sp.getInt("prf.mp", 0));
		stats.setLastElapsedRealtime(sp.getLong("prf.ldrt", 0));
		// Example: a stored prf.ldrt of 900000 and a current reading of 30000 gives 30000 <
		// 900000, so one device restart is counted.
		long elapsedRealtime = SystemStats.getElapsedTime();
		// time since boot went backwards since the last store: the device restarted
		if (elapsedRealtime < stats.getLastElapsedRealtime()) {
			stats.countDeviceRestart();
		}
		// The current reading replaces the stored one, so the next load compares against this
		// moment.
		stats.setLastElapsedRealtime(elapsedRealtime);
		stats.markUpdated();

		// Only these three are written here. prf.lt, prf.ut and prf.mp stay as stored until
		// saveTrafficStats runs.
		PrefsEditor prefsEditor = new PrefsEditor();
		prefsEditor.putInt("prf.rsa", stats.getAppRestarts());
		prefsEditor.putInt("prf.rsd", stats.getDeviceRestarts());
		prefsEditor.putLong("prf.ldrt", stats.getLastElapsedRealtime());
		prefsEditor.apply();

		return stats;
	}

	/**
	 * Either argument may be null, and only the keys of a non-null argument are written; with both
	 * null nothing is staged or applied. All puts go through one editor and one apply, so counters
	 * and perf values are applied as one batch.
	 */
	public static void saveTrafficStats(TransmissionStats stats, PerfStats ps) {
		if (stats == null && ps == null) {
			return;
		}
		PrefsEditor prefsEditor = new PrefsEditor();

		if (stats != null) {
			prefsEditor.putInt("tx.number", stats.txNumber);
			prefsEditor.putInt("tx.success", stats.txSuccess);
			prefsEditor.putInt("tx.failed", stats.txFailed);
			prefsEditor.putInt("tx.dropped", stats.txDropped);
		}

		if (ps != null) {
			prefsEditor.putLong("prf.lt", ps.getLastLoadTime());
			prefsEditor.putLong("prf.ldrt", ps.getLastElapsedRealtime());
			prefsEditor.putInt("prf.ut", ps.getUpTime());
			prefsEditor.putInt("prf.rsa", ps.getAppRestarts());
			prefsEditor.putInt("prf.rsd", ps.getDeviceRestarts());
			prefsEditor.putInt("prf.mp", ps.getMemoryPeak());
		}

		prefsEditor.apply();
	}

	/**
	 * Tri-state like getOptInOut; setUsageAccessRequired stores only 1 or 0, so a stored value
	 * reads as true or false and a missing one as null.
	 */
	public static Boolean isUsageAccessRequired() {
		// -4711 marks a value that was never stored
		int required = readIntPref("KEY_USAGE_ACCESS_REQUIRED", -4711);
		return required == -4711 ? null : required > 0;
	}

	public static void setUsageAccessRequired(boolean required) {
		writeIntPref("KEY_USAGE_ACCESS_REQUIRED", required ? 1 : 0);
	}

	/**
	 * Applies the configuration's reset entries, each an array of key, value text and one-letter
	 * type code, in a single batch. Returns early, writing nothing, when the configuration is null
	 * or holds no entries.
	 */
	public static void applyValueList(TmConfiguration properties) {
		if (properties == null || properties.getResetPrefsEntries().isEmpty()) {
			return;
		}

		PrefsEditor prefsEditor = new PrefsEditor();

		for (String[] item : properties.getResetPrefsEntries()) {
			String key = item[0];
			String value = item[1];
			ValueType valueType = parseValueType(item[2]);
			// A value that fails to parse for its type is reported and skipped while the remaining
			// entries are still applied. Example: {"KEY_SEVERITY", "3", "i"} stages int 3, whereas
			// {"KEY_SEVERITY", "high", "i"} throws NumberFormatException and is only reported.
			try {
				// UNKNOWN matches no case, so entries with an unrecognised type code are dropped
				// without a report.
				switch (valueType) {
					case STRING:
						prefsEditor.putString(key, value);
						break;
					case BOOLEAN:
						// Boolean.parseBoolean never throws: any text other than "true", ignoring
						// case, stores false.
						prefsEditor.putBoolean(key, Boolean.parseBoolean(value));
						break;
					case INTEGER:
						prefsEditor.putInt(key, Integer.parseInt(value));
						break;
					case LONG:
						prefsEditor.putLong(key, Long.parseLong(value));
						break;
					case FLOAT:
						prefsEditor.putFloat(key, Float.parseFloat(value));
						break;
				}
			} catch (Exception e) {
				Monitor.reportThrowable(e);
			}
		}
		prefsEditor.apply();
	}

	/**
	 * Maps the lower-case codes s, i, l, f and b; anything else, upper-case letters included,
	 * becomes UNKNOWN.
	 */
	private static ValueType parseValueType(String value) {
		switch (value) {
			case "s":
				return ValueType.STRING;
			case "i":
				return ValueType.INTEGER;
			case "l":
				return ValueType.LONG;
			case "f":
				return ValueType.FLOAT;
			case "b":
				return ValueType.BOOLEAN;
			default:
				return ValueType.UNKNOWN;
		}
	}
}
