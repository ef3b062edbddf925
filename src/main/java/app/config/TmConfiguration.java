/*
 * Keeps the library's typed key/value settings on top of BaseConfig and fills them from a JSON
 * object. A static table maps each accepted key to a value type, which valueTypeOf infers from a
 * sample value. parseConfig walks the JSON keys, converts each value to its registered type and
 * stores it with put. Two keys instead carry nested objects, which are handed to a
 * PermissionConfig and a SpeedTestConfig that the instance owns. The getters read the keys back,
 * each passing a second argument that for most keys equals the sample registered in the table,
 * which is built once at class load before any parsing.
 */
package app.config;

import app.util.IoUtils;
import app.util.SdkLog;
import app.permissions.PermissionConfig;
import app.speedtest.SpeedTestConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class TmConfiguration extends BaseConfig {
    /**
     * These values are fixed in the class; getVersionCode and getVersionName return the same 984
     * and 6.0.0 used as samples for core.app.vcode and core.app.ver, but parseConfig can change
     * those keys while these methods stay constant.
     */
    public static String getBuildVersion() { return "6.0.0-20191024-091255_ff5d11"; }
    public int getVersionCode() { return 984;}
    public String getVersionName() { return "6.0.0";}
    /**
     * Serves both as the type sample for core.flag.proc in the static table and as the second
     * argument of isProcFlag; its value is read when the class is initialised.
     */
    private static boolean procFlag;
    /**
     * Zero-length arrays shared as type samples and as getter arguments; because they are empty,
     * getResetPrefsEntries falls back to an empty list when nothing was loaded for the reset-prefs
     * keys.
     */
    private static final String[] ssidFilterDefault = new String[]{};
    private static final String[] prefsKeysDefault = new String[]{};
    private static final String[] prefsValuesDefault = new String[]{};
    private static final String[] prefsValueTypesDefault = new String[]{};
    /**
     * Both helper objects are created with the configuration and are final; parseConfig updates
     * them in place, so a reference from getPermissions or getStConfig also sees values loaded
     * later.
     */
    private final PermissionConfig permissions = new PermissionConfig();
    private final SpeedTestConfig stConfig = new SpeedTestConfig();

    /**
     * Decides how parseConfig reads each JSON value; BOOLEAN is read as a number, not as a JSON
     * boolean.
     */
    private enum ValueType { STRING, BOOLEAN, INT, LONG, DOUBLE, STRING_ARRAY}
    /**
     * Only keys registered here, the two nested-object keys and keys starting with header. are
     * accepted by parseConfig; anything else marks the parse as failed.
     */
    private static final HashMap<String, ValueType> typeByKey = new HashMap<>();

    static {
        // Only the runtime type of each sample is kept, not its value, so changing a sample here
        // changes only how the JSON value is read, as long as the type stays the same.
        typeByKey.put("core.config.id", valueTypeOf(0L));
        typeByKey.put("core.config.isproduction", valueTypeOf(false));
        typeByKey.put("core.config.sdk.compat", valueTypeOf(""));

        typeByKey.put("core.app.vcode", valueTypeOf(984));
        typeByKey.put("core.app.ver", valueTypeOf("6.0.0"));
        typeByKey.put("core.app.vname", valueTypeOf("CoreLib"));

        typeByKey.put("core.lz.01", valueTypeOf(""));
        typeByKey.put("core.lz.debug", valueTypeOf(""));
        typeByKey.put("core.lz.optinout", valueTypeOf(""));
        // These three are registered with the enum directly instead of through a sample value; the
        // result is the same STRING type.
        typeByKey.put("core.lz.02", ValueType.STRING);
        typeByKey.put("core.lz.rt01", ValueType.STRING);
        typeByKey.put("core.lz.rtic01", ValueType.STRING);

        typeByKey.put("core.tx.interval.wifi.hours", valueTypeOf(22L));
        typeByKey.put("core.tx.interval.mobile.hours", valueTypeOf(30L));
        typeByKey.put("core.tx.interval.store.hours", valueTypeOf(36L));

        typeByKey.put("core.url.fbk.QoS", valueTypeOf(""));
        typeByKey.put("core.url.fbk.App", valueTypeOf(""));
        typeByKey.put("core.url.fbk.Incident", valueTypeOf(""));
        typeByKey.put("core.url.fbk.SpeedOthers", valueTypeOf(""));
        typeByKey.put("core.url.service.store", valueTypeOf("/Services/StoreMessage/"));
        typeByKey.put("core.url.service.feedback", valueTypeOf("/Services/Feedback/"));
        typeByKey.put("core.url.service.incident", valueTypeOf(""));
        typeByKey.put("core.url.cfg", valueTypeOf(""));
        typeByKey.put("core.location.cfg.speedtest", valueTypeOf(""));
        typeByKey.put("core.location.cfg.coveragemap", valueTypeOf("etc/heatmap_tm_v02.txt"));
        typeByKey.put("core.url.fmt", valueTypeOf(""));

        typeByKey.put("core.db.name", valueTypeOf("ro_core.db"));
        typeByKey.put("core.localprefs.name", valueTypeOf("ro_core_prefs"));
        typeByKey.put("core.logprefs.name", valueTypeOf("ro_core_logs"));

        typeByKey.put("core.flag.tmplus", valueTypeOf(false));
        typeByKey.put("core.flag.optin.auto", valueTypeOf(false));
        typeByKey.put("core.flag.key_y1", valueTypeOf(false));
        typeByKey.put("core.flag.debugtrace", valueTypeOf(false));
        typeByKey.put("core.flag.rt", valueTypeOf(false));
        typeByKey.put("core.flag.rt.filter", valueTypeOf(""));

        typeByKey.put("core.conntest.url", valueTypeOf("https://www.google.com/favicon.ico"));

        typeByKey.put("core.locations.persistent", valueTypeOf(true));
        typeByKey.put("core.locations.max", valueTypeOf(300));
        typeByKey.put("core.locations.wifi.scan", valueTypeOf(true));
        typeByKey.put("core.locations.crit.acc.min", valueTypeOf(1600));
        typeByKey.put("core.locations.crit.dur", valueTypeOf(40000L));
        typeByKey.put("core.locations.crit.dist", valueTypeOf(10.0));
        typeByKey.put("core.locations.crit.dist.short", valueTypeOf(300000L));
        typeByKey.put("core.locations.crit.acc", valueTypeOf(2));
        typeByKey.put("core.locations.crit.force", valueTypeOf(false));

        typeByKey.put("core.reset.apptraces", valueTypeOf(true));
        typeByKey.put("core.reset.voicedata", valueTypeOf(true));
        typeByKey.put("core.reset.qostrace", valueTypeOf(true));
        typeByKey.put("core.reset.connectionsetup", valueTypeOf(true));
        typeByKey.put("core.reset.speedtesthistory", valueTypeOf(true));
        typeByKey.put("core.reset.scheduledtasks", valueTypeOf(true));
        typeByKey.put("core.reset.feedbacktickets", valueTypeOf(true));
        typeByKey.put("core.reset.facetime", valueTypeOf(true));
        typeByKey.put("core.reset.signalstrength", valueTypeOf(true));
        typeByKey.put("core.reset.battery", valueTypeOf(true));
        typeByKey.put("core.reset.rattrace", valueTypeOf(true));
        typeByKey.put("core.reset.prefs.keys", valueTypeOf(prefsKeysDefault));
        typeByKey.put("core.reset.prefs.values", valueTypeOf(prefsValuesDefault));
        typeByKey.put("core.reset.prefs.valuetypes", valueTypeOf(prefsValueTypesDefault));

        typeByKey.put("core.wifi.ssid.filter", valueTypeOf(ssidFilterDefault));
        typeByKey.put("core.wifi.ssid.mask", valueTypeOf(""));
        typeByKey.put("core.wifi.cap", valueTypeOf(false));

        // procFlag is autoboxed to Boolean, so this key is parsed as BOOLEAN whatever the flag
        // holds.
        typeByKey.put("core.flag.proc", valueTypeOf(procFlag));
    }

    /**
     * Maps a sample's runtime class to a ValueType through autoboxing: 0L gives LONG, 984 gives
     * INT, 10.0 gives DOUBLE, false gives BOOLEAN and a String[] gives STRING_ARRAY. The sample
     * must be non-null, since getClass is called on it.
     */
    private static ValueType valueTypeOf(Object sample) {
        // Classes are compared exactly, so a key registered with an int literal is INT and cannot
        // receive a long-sized JSON value without failing to convert.
        if (String.class == sample.getClass()) {
            return ValueType.STRING;
        } else if (Double.class == sample.getClass()) {
            return ValueType.DOUBLE;
        } else if (Integer.class == sample.getClass()) {
            return ValueType.INT;
        } else if (Long.class == sample.getClass()) {
            return ValueType.LONG;
        } else if (Boolean.class == sample.getClass()) {
            return ValueType.BOOLEAN;
        } else if (String[].class == sample.getClass()) {
            return ValueType.STRING_ARRAY;
        } else {
            // Any other class, such as a Float or Short sample, silently falls back to STRING.
            return ValueType.STRING;
        }
    }

    /**
     * Protected, so instances come from subclasses or from code in the same package.
     */
    protected TmConfiguration() {
    }

    public String getQosFeedbackUrl() { return this.getString("core.url.fbk.QoS", ""); }
    public String getAppFeedbackUrl() {
        return this.getString("core.url.fbk.App", "");
    }
    public String getSpeedOthersFeedbackUrl() {
        return this.getString("core.url.fbk.SpeedOthers", "");
    }
    public String getStoreServiceUrl() {
        return this.getString("core.url.service.store", "/Services/StoreMessage/");
    }
    public String getFeedbackServiceUrl() {
        return this.getString("core.url.service.feedback", "/Services/Feedback/");
    }
    public String getIncidentServiceUrl() {
        return this.getString("core.url.service.incident", "/Services/Incidents/");
    }
    public String getIncidentFeedbackUrl() {
        return this.getString("core.url.fbk.Incident", "");
    }
    public boolean isResetAppTraces() { return this.getBoolean("core.reset.apptraces", true); }
    public boolean isResetVoiceData() { return this.getBoolean("core.reset.voicedata", true); }
    public boolean isResetQosTrace() { return this.getBoolean("core.reset.qostrace", true); }
    public boolean isResetConnectionSetup() { return this.getBoolean("core.reset.connectionsetup", true); }
    public boolean isResetSpeedTestHistory() {
        return this.getBoolean("core.reset.speedtesthistory", true);
    }
    public boolean isResetScheduledTasks() {
        return this.getBoolean("core.reset.scheduledtasks", true);
    }
    public boolean isResetFeedbackTickets() {
        return this.getBoolean("core.reset.feedbacktickets", true);
    }
    public boolean isResetFaceTime() { return this.getBoolean("core.reset.facetime", true); }
    public boolean isResetBattery() { return this.getBoolean("core.reset.battery", true); }
    public boolean isResetRatTrace() { return this.getBoolean("core.reset.rattrace", true); }
    public boolean isResetSignalStrength() {
        return this.getBoolean("core.reset.signalstrength", true);
    }
    public SpeedTestConfig getStConfig() { return stConfig; }

    /**
     * The zero-length default array is passed as the second argument, matching the STRING_ARRAY
     * sample registered for this key.
     */
    public String[] getWifiSsidFilter() {
        return this.getStringArray("core.wifi.ssid.filter", ssidFilterDefault);}
    public String getWifiSsidMask() {
        return this.getString("core.wifi.ssid.mask", "");
    }

    /**
     * Rebuilds the reset-prefs settings from three parallel arrays into a list of triples {key,
     * value, valuetype}. For example, keys [a,b], values [1,2] and types [int,int] give
     * [[a,1,int],[b,2,int]].
     */
    public List<String[]> getResetPrefsEntries() {
        String[] keys = this.getStringArray("core.reset.prefs.keys", prefsKeysDefault);
        String[] values = this.getStringArray("core.reset.prefs.values", prefsValuesDefault);
        String[] valuetypes = this.getStringArray("core.reset.prefs.valuetypes", prefsValueTypesDefault);
        ArrayList<String[]> entries = new ArrayList<>();
        // All three arrays must be non-empty and of equal length; otherwise the result is an empty
        // list, not a partial one. With keys [a,b] and values [1], nothing is returned.
        if (keys.length > 0 && values.length > 0 && valuetypes.length > 0
                && keys.length == values.length && keys.length == valuetypes.length) {
            for (int i = 0; i < keys.length; ++i) {
                entries.add(new String[]{keys[i], values[i], valuetypes[i]});
            }
        }
        return entries;
    }

    public PermissionConfig getPermissions() { return permissions; }
    public boolean isProcFlag() {
        return this.getBoolean("core.flag.proc", procFlag);
    }
    public boolean isWifiCapEnabled() {
        return this.getBoolean("core.wifi.cap", false);
    }
    public String getDbName() { return this.getString("core.db.name", "ro_core.db"); }
    public String getLocalPrefsName() {
        return this.getString("core.localprefs.name", "ro_core_prefs");
    }
    public String getLogPrefsName() {
        return this.getString("core.logprefs.name", "ro_core_logs");
    }
    public boolean isOptInAuto() { return this.getBoolean("core.flag.optin.auto", false); }
    public boolean isKeyY1() { return this.getBoolean("core.flag.key_y1", false); }
    public boolean isTmPlus() { return this.getBoolean("core.flag.tmplus", false); }
    public String getAppName() { return this.getString("core.app.vname", "CoreLib"); }
    public String getAppVersion() { return this.getString("core.app.ver", "6.0.0");}
    public int getAppVersionCode() { return this.getInt("core.app.vcode", 984);}
    public long getConfigId() { return this.getLong("core.config.id", 0L); }
    public boolean isProduction() { return this.getBoolean("core.config.isproduction", false); }
    public String getUrlFormat() { return this.getString("core.url.fmt", ""); }
    public String getSdkCompat() { return this.getString("core.config.sdk.compat", ""); }
    public String getSpeedTestConfigUrl() {
        return this.getString("core.location.cfg.speedtest", "");
    }
    public String getConnTestUrl() {
        return this.getString("core.conntest.url", "https://www.google.com/favicon.ico");
    }
    public boolean isRtFlag() { return this.getBoolean("core.flag.rt", false); }
    public String getLz01() { return this.getString("core.lz.01", ""); }
    public String getRtFilter() { return this.getString("core.flag.rt.filter", ""); }
    /**
     * The second argument is the current core.lz.01 value (read with an empty-string argument),
     * unlike the empty-string sample registered for this key.
     */
    public String getLzOptInOut() { return this.getString("core.lz.optinout", this.getLz01()); }
    public boolean isLocationsPersistent() {
        return this.getBoolean("core.locations.persistent", true);
    }
    public int getLocationsMax() { return this.getInt("core.locations.max", 300);}
    public boolean isLocationsWifiScan() {
        return this.getBoolean("core.locations.wifi.scan", true);
    }
    public String getLzDebug() { return this.getString("core.lz.debug", "");}
    public int getCritAccMin() { return this.getInt("core.locations.crit.acc.min", 1600);}
    public long getWifiIntervalHours() {
        return this.getLong("core.tx.interval.wifi.hours", 22L);
    }
    public long getCritDur() { return this.getLong("core.locations.crit.dur", 40000L);}
    public long getMobileIntervalHours() {
        return this.getLong("core.tx.interval.mobile.hours", 30L);
    }
    public double getCritDist() { return this.getDouble("core.locations.crit.dist", 10.0); }
    public long getStoreIntervalHours() {
        return this.getLong("core.tx.interval.store.hours", 36L);
    }
    public long getCritDistShort() {
        return this.getLong("core.locations.crit.dist.short", 300000L);
    }
    public String getCfgUrl() { return this.getString("core.url.cfg", ""); }
    public int getCritAcc() { return this.getInt("core.locations.crit.acc", 2);}
    public boolean isCritForce() { return this.getBoolean("core.locations.crit.force", false); }

    // Returns true only if every key of the object could be applied.
    protected boolean parseConfig(JSONObject json) {
        // Set rather than returning early, so one bad key still lets every other key in the object
        // be applied; keys stored before an error stay stored.
        boolean isError = false;
        // A null or empty object counts as a failure and changes nothing.
        if (json == null || json.length() == 0) {
            return false;
        } else {
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                final String key = keys.next();
                JSONObject jsonObject;
                try {
                    // Nested objects are delegated whole; getJSONObject throws if the value is not
                    // an object, and the catch below records that as an error.
                    if (key.equals("core.permissions")) {
                        jsonObject = json.getJSONObject(key);
                        this.permissions.loadJson(jsonObject);
                    } else if (key.equals("core.st.config")) {
                        jsonObject = json.getJSONObject(key);
                        this.stConfig.applyJson(jsonObject);
                    } else if (typeByKey.containsKey(key)){
                        ValueType type = typeByKey.get(key);
                        switch (type) {
                            case STRING:
                                this.put(key, json.getString(key));
                                break;
                            case BOOLEAN:
                                // Flags arrive as numbers: 1 or 5 become true and 0 becomes false,
                                // while a JSON true or false that getInt cannot convert to an int
                                // ends in the catch as an error.
                                this.put(key, json.getInt(key) != 0);
                                break;
                            case INT:
                                this.put(key, json.getInt(key));
                                break;
                            case LONG:
                                this.put(key, json.getLong(key));
                                break;
                            case DOUBLE:
                                this.put(key, json.getDouble(key));
                                break;
                            case STRING_ARRAY:
                                // A null result from the helper is treated as a failed array for
                                // this key; the previously stored value is left in place.
                                String[] entries = IoUtils.getJsonStringArray(json, key, null);
                                if (entries != null) {
                                    this.put(key, entries);
                                } else {
                                    isError = true;
                                }
                                break;
                            default:
                                SdkLog.info("RO.TMConfiguration", "Found unknown data type in config: " + type.toString() + ".");
                                isError = true;
                                break;
                        }
                    } else if (!key.startsWith("header.")) {
                        SdkLog.info("RO.TMConfiguration", "Found unknown key in config: " + key + ".");
                        isError = true;
                    }
                } catch (Exception ex) {
                    SdkLog.logException("RO.TMConfiguration", ex);
                    isError = true;
                }
            }
            // True only when every key was either applied or skipped as a header; callers cannot
            // tell from this which keys failed, only the log shows them.
            return !isError;
        }
    }
}
