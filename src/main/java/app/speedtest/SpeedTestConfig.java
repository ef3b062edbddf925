/*
 * Holds speed-test settings as key/value entries in the inherited BaseConfig store, with one typed
 * getter and setter per key, and converts the whole set to and from a JSONObject. Each getter
 * passes its own default, so an unset key reads back as that default. toJson walks the getters, so
 * it writes defaults too, and applyJson overwrites only the keys the incoming object carries and
 * leaves the rest as they were. Flags cross JSON as the numbers 1 or 0 rather than booleans, and
 * every key toJson writes is also read back by applyJson. copy, asBase and clone all return
 * whatever copy() produces.
 */
package app.speedtest;

import android.annotation.SuppressLint;

import app.config.BaseConfig;
import app.util.IoUtils;
import app.video.resolution.Resolution;
import app.calls.log.Monitor;

import org.json.JSONObject;

/**
 * Keys come in two families, tm.core.st.* and core.st.*, and both are handled the same way,
 * through the inherited getBoolean, getInt, getLong, getString, getStringArray and put calls.
 */
public class SpeedTestConfig extends BaseConfig {
    /**
     * Fallback page list that getWebPages returns when unset, and that applyJson stores when the
     * incoming webpages value cannot be read as a string array.
     */
    private static final String[] DEFAULT_WEB_PAGES = new String[]{"testpage_km", "testpage", "testpage_k"};
    /**
     * Default for getVideoRes and for applyJson's video.res fallback: the int value of
     * Resolution.HD, read once when the class is initialised.
     */
    private static final int DEFAULT_VIDEO_RES = Resolution.HD.getValue();
    /**
     * One-entry fallback that getUrls returns when unset, and that applyJson stores when the urls
     * value fails to parse; the entry is passed through as it stands.
     */
    private static final String[] DEFAULT_URLS = new String[]{"0;;;"};

    /**
     * Adds no keys of its own, so until a setter or applyJson stores something, each getter
     * returns what the BaseConfig state holds or else its default.
     */
    public SpeedTestConfig() {
    }

    /**
     * Calls the base implementation of asBase directly, bypassing the override below, and casts
     * the result to this type; the cast holds only when that implementation returns a
     * SpeedTestConfig.
     */
    public SpeedTestConfig copy() {
        return (SpeedTestConfig) super.asBase();
    }

    /**
     * Routes the base-typed copy back through copy(), so asBase, copy and clone all yield the same
     * kind of object.
     */
    @Override
    public BaseConfig asBase() {
        return copy();
    }

    /**
     * Each flag getter reads a boolean under its tm.core.st.flag.* key and defaults to false,
     * except isStoreToDb; the matching setter stores under the same key.
     */
    public boolean isFeedbackFlag() {
        return getBoolean("tm.core.st.flag.feedback", false);
    }

    public void setFeedbackFlag(boolean feedbackFlag) {
        put("tm.core.st.flag.feedback", feedbackFlag);
    }

    public boolean isDlFlag() {
        return getBoolean("tm.core.st.flag.dl", false);
    }

    public void setDlFlag(boolean dlFlag) {
        put("tm.core.st.flag.dl", dlFlag);
    }

    public boolean isUlFlag() {
        return getBoolean("tm.core.st.flag.ul", false);
    }

    public void setUlFlag(boolean ulFlag) {
        put("tm.core.st.flag.ul", ulFlag);
    }

    public boolean isHttpingFlag() {
        return getBoolean("tm.core.st.flag.httping", false);
    }

    public void setHttpingFlag(boolean httpingFlag) {
        put("tm.core.st.flag.httping", httpingFlag);
    }

    public boolean isPingFlag() {
        return getBoolean("tm.core.st.flag.ping", false);
    }

    public void setPingFlag(boolean pingFlag) {
        put("tm.core.st.flag.ping", pingFlag);
    }

    /**
     * The key is spelled pinggetway here, in toJson and in applyJson; all three spellings must
     * match for the value to survive a round trip.
     */
    public boolean isPingGatewayFlag() {
        return getBoolean("tm.core.st.flag.pinggetway", false);
    }

    public void setPingGatewayFlag(boolean pingGatewayFlag) {
        put("tm.core.st.flag.pinggetway", pingGatewayFlag);
    }

    /**
     * The only flag that defaults to true, so toJson writes 1 for it on a config where it was
     * never set.
     */
    public boolean isStoreToDb() {
        return getBoolean("tm.core.st.flag.storetodb", true);
    }

    public void setStoreToDb(boolean storeToDb) {
        put("tm.core.st.flag.storetodb", storeToDb);
    }

    public boolean isForcedWebFlag() {
        return getBoolean("tm.core.st.flag.forcedweb", false);
    }

    public void setForcedWebFlag(boolean forcedWebFlag) {
        put("tm.core.st.flag.forcedweb", forcedWebFlag);
    }

    public boolean isWebFlag() {
        return getBoolean("tm.core.st.flag.web", false);
    }

    public void setWebFlag(boolean webFlag) {
        put("tm.core.st.flag.web", webFlag);
    }

    public boolean isVideoFlag() {
        return getBoolean("tm.core.st.flag.video", false);
    }

    public void setVideoFlag(boolean videoFlag) {
        put("tm.core.st.flag.video", videoFlag);
    }

    public boolean isExitOnError() {
        return getBoolean("tm.core.st.flag.exitonerror", false);
    }

    public void setExitOnError(boolean exitOnError) {
        put("tm.core.st.flag.exitonerror", exitOnError);
    }

    public boolean isGuiOptFlag() {
        return getBoolean("tm.core.st.flag.guiopt", false);
    }

    public void setGuiOptFlag(boolean guiOptFlag) {
        put("tm.core.st.flag.guiopt", guiOptFlag);
    }

    /**
     * Returns manual when unset; applyJson uses the same string as its fallback.
     */
    public String getTypeName() {
        return getString("tm.core.st.typename", "manual");
    }

    public void setTypeName(String typeName) {
        put("tm.core.st.typename", typeName);
    }

    /**
     * Defaults to 1; applyJson's fallback of 1 applies only when the key exists but its value is
     * not numeric.
     */
    public int getCfgVer() {
        return getInt("tm.core.st.cfgver", 1);
    }

    public void setCfgVer(int cfgVer) {
        put("tm.core.st.cfgver", cfgVer);
    }

    /**
     * Defaults to true, so a fresh config writes 1 here in toJson; applyJson turns it off for any
     * value other than 1.
     */
    public boolean isStart() {
        return getBoolean("tm.core.st.start", true);
    }

    public void setStart(boolean start) {
        put("tm.core.st.start", start);
    }

    /**
     * Stored as a String[]; toJson converts it with IoUtils.toJsonArray and applyJson reads it
     * back with IoUtils.getJsonStringArray.
     */
    public String[] getWebPages() {
        return getStringArray("core.st.webpages", DEFAULT_WEB_PAGES);
    }

    public void setWebPages(String[] webPages) {
        put("core.st.webpages", webPages);
    }

    public boolean isJsEnabled() {
        return getBoolean("core.st.webpages.jsenable", false);
    }

    public void setJsEnabled(boolean jsEnabled) {
        put("core.st.webpages.jsenable", jsEnabled);
    }

    /**
     * Defaults to 100 when unset, and applyJson falls back to the same 100 for a non-numeric
     * value.
     */
    public int getDbSize() {
        return getInt("core.st.dbsize", 100);
    }

    public void setDbSize(int dbSize) {
        put("core.st.dbsize", dbSize);
    }

    /**
     * Returns DEFAULT_URLS when unset; the array goes through the same toJsonArray and
     * getJsonStringArray pair as the web pages.
     */
    public String[] getUrls() {
        return getStringArray("core.st.urls", DEFAULT_URLS);
    }

    public void setUrls(String[] urls) {
        put("core.st.urls", urls);
    }

    /**
     * Defaults to 1 and sits under a tm.core.st key, unlike the stream counts below, which use
     * core.st keys.
     */
    public int getTputMethod() {
        return getInt("tm.core.st.tput.method", 1);
    }

    public void setTputMethod(int method) {
        put("tm.core.st.tput.method", method);
    }

    /**
     * Both the dl and ul stream counts default to 2, and applyJson uses 2 as the fallback for
     * each.
     */
    public int getDlStreams() {
        return getInt("core.st.dl.streams", 2);
    }

    public void setDlStreams(int dlStreams) {
        put("core.st.dl.streams", dlStreams);
    }

    public int getUlStreams() {
        return getInt("core.st.ul.streams", 2);
    }

    public void setUlStreams(int ulStreams) {
        put("core.st.ul.streams", ulStreams);
    }

    /**
     * The wifi download file defaults to testvec_100M.bin, while the cell.4g and cell.etc entries
     * both default to testvec_25600.bin.
     */
    public String getDlFileWifi() {
        return getString("core.st.dl.file.wifi", "/testfolder/testvec_100M.bin");
    }

    public void setDlFileWifi(String dlFile) {
        put("core.st.dl.file.wifi", dlFile);
    }

    public String getDlFileCell4g() {
        return getString("core.st.dl.file.cell.4g", "/testfolder/testvec_25600.bin");
    }

    public void setDlFileCell4g(String dlFile) {
        put("core.st.dl.file.cell.4g", dlFile);
    }

    public String getDlFileCellEtc() {
        return getString("core.st.dl.file.cell.etc", "/testfolder/testvec_25600.bin");
    }

    public void setDlFileCellEtc(String dlFile) {
        put("core.st.dl.file.cell.etc", dlFile);
    }

    /**
     * Download caps default to 100 for wifi and 50 for each cell key, while the upload caps below
     * default to 100 and 25.
     */
    public int getDlMaxWifiMb() {
        return getInt("core.st.dl.mb.max.wifi", 100);
    }

    public void setDlMaxWifiMb(int dlMaxWifi) {
        put("core.st.dl.mb.max.wifi", dlMaxWifi);
    }

    public int getDlMaxCell4gMb() {
        return getInt("core.st.dl.mb.max.cell.4g", 50);
    }

    public void setDlMaxCell4gMb(int dlMaxCell4g) {
        put("core.st.dl.mb.max.cell.4g", dlMaxCell4g);
    }

    public int getDlMaxCellEtcMb() {
        return getInt("core.st.dl.mb.max.cell.etc", 50);
    }

    public void setDlMaxCellEtcMb(int dlMaxCellEtc) {
        put("core.st.dl.mb.max.cell.etc", dlMaxCellEtc);
    }

    public int getUlMaxWifiMb() {
        return getInt("core.st.ul.mb.max.wifi", 100);
    }

    public void setUlMaxWifiMb(int ulMaxWifi) {
        put("core.st.ul.mb.max.wifi", ulMaxWifi);
    }

    public int getUlMaxCell4gMb() {
        return getInt("core.st.ul.mb.max.cell.4g", 25);
    }

    public void setUlMaxCell4gMb(int ulMaxCell4g) {
        put("core.st.ul.mb.max.cell.4g", ulMaxCell4g);
    }

    public int getUlMaxCellEtcMb() {
        return getInt("core.st.ul.mb.max.cell.etc", 25);
    }

    public void setUlMaxCellEtcMb(int ulMaxCellEtc) {
        put("core.st.ul.mb.max.cell.etc", ulMaxCellEtc);
    }

    public String getPingHttpUrl() {
        return getString("core.st.ping.http.url", "https://www.google.com/favicon.ico");
    }

    public void setPingHttpUrl(String pingHttpUrl) {
        put("core.st.ping.http.url", pingHttpUrl);
    }

    public String getPingIcmpUrl() {
        return getString("core.st.ping.icmp.url", "www.google.com");
    }

    public void setPingIcmpUrl(String pingIcmpUrl) {
        put("core.st.ping.icmp.url", pingIcmpUrl);
    }

    public String getPingIcmpParams() {
        return getString("core.st.ping.icmp.params", "-c 5 -w 10");
    }

    public void setPingIcmpParams(String pingIcmpParams) {
        put("core.st.ping.icmp.params", pingIcmpParams);
    }

    /**
     * Defaults to DEFAULT_VIDEO_RES when unset.
     */
    public int getVideoRes() {
        return getInt("core.st.video.res", DEFAULT_VIDEO_RES);
    }

    public void setVideoRes(int videoRes) {
        put("core.st.video.res", videoRes);
    }

    /**
     * The four auto eval values are longs that default to -1, so toJson writes -1 for each one on
     * a fresh config.
     */
    public long getAutoUlEval() {
        return getLong("core.st.auto.uleval", -1L);
    }

    public void setAutoUlEval(long autoUlEval) {
        put("core.st.auto.uleval", autoUlEval);
    }

    public long getAutoPingEval() {
        return getLong("core.st.auto.pingeval", -1L);
    }

    public void setAutoPingEval(long autoPingEval) {
        put("core.st.auto.pingeval", autoPingEval);
    }

    public long getAutoWebEval() {
        return getLong("core.st.auto.webeval", -1L);
    }

    public void setAutoWebEval(long autoWebEval) {
        put("core.st.auto.webeval", autoWebEval);
    }

    public long getAutoVideoEval() {
        return getLong("core.st.auto.videoeval", -1L);
    }

    public void setAutoVideoEval(long autoVideoEval) {
        put("core.st.auto.videoeval", autoVideoEval);
    }

    /**
     * Defaults to true, but applyJson reads it with optInt and no fallback, so a value that is
     * present but not numeric reads as 0 and stores false.
     */
    public boolean isRoamingRun() {
        return getBoolean("tm.core.st.run.roaming", true);
    }

    public void setRoamingRun(boolean roamingRun) {
        put("tm.core.st.run.roaming", roamingRun);
    }

    /**
     * Defaults to false and, like the roaming setting, is read in applyJson with a plain
     * optInt(key) == 1.
     */
    public boolean isIadTae() {
        return getBoolean("tm.core.st.iad.tae", false);
    }

    public void setIadTae(boolean iadTae) {
        put("tm.core.st.iad.tae", iadTae);
    }

    /**
     * The video url and title both default to the empty string when unset.
     */
    public String getVideoUrl() {
        return getString("core.st.video.url", "");
    }

    public void setVideoUrl(String videoUrl) {
        put("core.st.video.url", videoUrl);
    }

    public String getVideoTitle() {
        return getString("core.st.video.title", "");
    }

    public void setVideoTitle(String videoTitle) {
        put("core.st.video.title", videoTitle);
    }

    public boolean isYoutube() {
        return getBoolean("core.st.video.yt", false);
    }

    public void setYoutube(boolean youtube) {
        put("core.st.video.yt", youtube);
    }

    /**
     * Defaults to 30000 when unset; applyJson reads it with optLong, so a JSON value of 45000.0 is
     * stored as 45000.
     */
    public long getVideoDuration() {
        return getLong("core.st.video.dur", 30000L);
    }

    public void setVideoDuration(long videoDuration) {
        put("core.st.video.dur", videoDuration);
    }

    /**
     * Defaults to false, and getWebCust holds the string that goes with it, empty by default.
     */
    public boolean isWebCustEa() {
        return getBoolean("core.st.web.cust.ea", false);
    }

    public void setWebCustEa(boolean webCustEa) {
        put("core.st.web.cust.ea", webCustEa);
    }

    public String getWebCust() {
        return getString("core.st.web.cust", "");
    }

    public void setWebCust(String webCust) {
        put("core.st.web.cust", webCust);
    }

    /**
     * Defaults to true, so a fresh config writes 1 for tm.core.st.skip in toJson, and applyJson
     * reads it with optInt and no fallback.
     */
    public boolean isSkip() {
        return getBoolean("tm.core.st.skip", true);
    }

    public void setSkip(boolean skip) {
        put("tm.core.st.skip", skip);
    }

    /**
     * Returns copy() rather than calling Object.clone, so cloning follows the same path as asBase.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    /**
     * Writes every setting, using the getter's value, so unset keys appear with their defaults.
     * Booleans are written as 1/0 rather than true/false, which matches applyJson's
     * optInt(...) == 1 reads.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A single try covers every put, so if one throws, the remaining keys are skipped.
        try {
            json.put("tm.core.st.flag.storetodb", this.isStoreToDb() ? 1 : 0);
            json.put("tm.core.st.flag.forcedweb", this.isForcedWebFlag() ? 1 : 0);
            json.put("tm.core.st.flag.dl", this.isDlFlag() ? 1 : 0);
            json.put("tm.core.st.flag.ul", this.isUlFlag() ? 1 : 0);
            json.put("tm.core.st.flag.httping", this.isHttpingFlag() ? 1 : 0);
            json.put("tm.core.st.flag.ping", this.isPingFlag() ? 1 : 0);
            json.put("tm.core.st.flag.web", this.isWebFlag() ? 1 : 0);
            json.put("tm.core.st.flag.video", this.isVideoFlag() ? 1 : 0);
            json.put("tm.core.st.flag.pinggetway", this.isPingGatewayFlag() ? 1 : 0);
            json.put("tm.core.st.flag.exitonerror", this.isExitOnError() ? 1 : 0);
            json.put("tm.core.st.flag.feedback", this.isFeedbackFlag() ? 1 : 0);
            json.put("tm.core.st.flag.guiopt", this.isGuiOptFlag() ? 1 : 0);
            json.put("tm.core.st.typename", this.getTypeName());
            json.put("tm.core.st.cfgver", this.getCfgVer());
            json.put("tm.core.st.start", this.isStart() ? 1 : 0);
            // The String[] values are turned into JSON arrays, which applyJson parses back into
            // arrays.
            json.put("core.st.webpages", IoUtils.toJsonArray(this.getWebPages()));
            json.put("core.st.webpages.jsenable", this.isJsEnabled() ? 1 : 0);
            json.put("core.st.dbsize", this.getDbSize());
            json.put("core.st.urls", IoUtils.toJsonArray(this.getUrls()));
            json.put("core.st.ping.http.url", this.getPingHttpUrl());
            json.put("core.st.ping.icmp.url", this.getPingIcmpUrl());
            json.put("core.st.ping.icmp.params", this.getPingIcmpParams());
            json.put("core.st.video.res", this.getVideoRes());
            json.put("tm.core.st.tput.method", this.getTputMethod());
            json.put("core.st.dl.streams", this.getDlStreams());
            json.put("core.st.ul.streams", this.getUlStreams());
            json.put("core.st.dl.file.wifi", this.getDlFileWifi());
            json.put("core.st.dl.file.cell.4g", this.getDlFileCell4g());
            json.put("core.st.dl.file.cell.etc", this.getDlFileCellEtc());
            json.put("core.st.dl.mb.max.wifi", this.getDlMaxWifiMb());
            json.put("core.st.dl.mb.max.cell.4g", this.getDlMaxCell4gMb());
            json.put("core.st.dl.mb.max.cell.etc", this.getDlMaxCellEtcMb());
            json.put("core.st.ul.mb.max.wifi", this.getUlMaxWifiMb());
            json.put("core.st.ul.mb.max.cell.4g", this.getUlMaxCell4gMb());
            json.put("core.st.ul.mb.max.cell.etc", this.getUlMaxCellEtcMb());
            json.put("core.st.auto.uleval", this.getAutoUlEval());
            json.put("core.st.auto.pingeval", this.getAutoPingEval());
            json.put("core.st.auto.webeval", this.getAutoWebEval());
            json.put("core.st.auto.videoeval", this.getAutoVideoEval());
            json.put("tm.core.st.run.roaming", this.isRoamingRun() ? 1 : 0);
            json.put("core.st.video.url", this.getVideoUrl());
            json.put("core.st.video.title", this.getVideoTitle());
            json.put("core.st.video.yt", this.isYoutube() ? 1 : 0);
            json.put("core.st.video.dur", this.getVideoDuration());
            json.put("tm.core.st.iad.tae", this.isIadTae() ? 1 : 0);
            json.put("core.st.web.cust.ea", this.isWebCustEa() ? 1 : 0);
            json.put("core.st.web.cust", this.getWebCust());
            json.put("tm.core.st.skip", this.isSkip() ? 1 : 0);
        } catch (Exception e) {
            // The error is passed to Monitor.reportThrowable and not rethrown, and the object
            // built so far is returned.
            Monitor.reportThrowable(e);
        }
        return json;
    }

    /**
     * Suppresses Android lint's SetJavaScriptEnabled check for this method. Applies only the keys
     * present in json: for example, {"core.st.dbsize": 250, "tm.core.st.flag.dl": 1} sets the db
     * size to 250 and the dl flag to true and changes nothing else.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    public void applyJson(JSONObject json) {
        try {
            // Null and an empty object both skip every key, leaving the config unchanged.
            if (json != null && json.length() > 0) {
                // has() gates each key, so absent keys keep their current value, and the optInt
                // fallback of 0 matters only when the key exists but is not numeric. Only a value
                // of exactly 1 gives true, so 0, 2 or a JSON boolean true all store false.
                if (json.has("tm.core.st.flag.storetodb")) {
                    this.setStoreToDb(json.optInt("tm.core.st.flag.storetodb", 0) == 1);
                }

                if (json.has("tm.core.st.flag.forcedweb")) {
                    this.setForcedWebFlag(json.optInt("tm.core.st.flag.forcedweb", 0) == 1);
                }

                if (json.has("tm.core.st.flag.dl")) {
                    this.setDlFlag(json.optInt("tm.core.st.flag.dl", 0) == 1);
                }

                if (json.has("tm.core.st.flag.ul")) {
                    this.setUlFlag(json.optInt("tm.core.st.flag.ul", 0) == 1);
                }

                if (json.has("tm.core.st.flag.httping")) {
                    this.setHttpingFlag(json.optInt("tm.core.st.flag.httping", 0) == 1);
                }

                if (json.has("tm.core.st.flag.ping")) {
                    this.setPingFlag(json.optInt("tm.core.st.flag.ping", 0) == 1);
                }

                if (json.has("tm.core.st.flag.web")) {
                    this.setWebFlag(json.optInt("tm.core.st.flag.web", 0) == 1);
                }

                if (json.has("tm.core.st.flag.video")) {
                    this.setVideoFlag(json.optInt("tm.core.st.flag.video", 0) == 1);
                }

                if (json.has("tm.core.st.flag.pinggetway")) {
                    this.setPingGatewayFlag(json.optInt("tm.core.st.flag.pinggetway", 0) == 1);
                }

                if (json.has("tm.core.st.flag.exitonerror")) {
                    this.setExitOnError(json.optInt("tm.core.st.flag.exitonerror", 0) == 1);
                }

                if (json.has("tm.core.st.flag.feedback")) {
                    this.setFeedbackFlag(json.optInt("tm.core.st.flag.feedback", 0) == 1);
                }

                if (json.has("tm.core.st.flag.guiopt")) {
                    this.setGuiOptFlag(json.optInt("tm.core.st.flag.guiopt", 0) == 1);
                }

                // optString turns non-string values into text, so a number 5 is stored as the type
                // name "5".
                if (json.has("tm.core.st.typename")) {
                    this.setTypeName(json.optString("tm.core.st.typename", "manual"));
                }

                if (json.has("tm.core.st.cfgver")) {
                    this.setCfgVer(json.optInt("tm.core.st.cfgver", 1));
                }

                if (json.has("tm.core.st.start")) {
                    this.setStart(json.optInt("tm.core.st.start", 0) == 1);
                }

                if (json.has("core.st.webpages")) {
                    try {
                        // toJson writes the pages as a JSON array, so read them back the same way as the urls
                        this.setWebPages(IoUtils.getJsonStringArray(json, "core.st.webpages", null));
                    } catch (Exception e) {
                        // Any failure while reading the array resets the pages to
                        // DEFAULT_WEB_PAGES instead of keeping the previous list.
                        this.setWebPages(DEFAULT_WEB_PAGES);
                    }
                }

                if (json.has("core.st.webpages.jsenable")) {
                    try {
                        this.setJsEnabled(json.optInt("core.st.webpages.jsenable", 0) == 1);
                    } catch (Exception e) {
                        // Falls back to false on failure, the same value as the getter's default.
                        this.setJsEnabled(false);
                    }
                }

                if (json.has("core.st.dbsize")) {
                    // A dbsize that is present but not numeric falls back to 100, the getter's
                    // default, rather than keeping the current value.
                    this.setDbSize(json.optInt("core.st.dbsize", 100));
                }

                if (json.has("core.st.urls")) {
                    try {
                        this.setUrls(IoUtils.getJsonStringArray(json, "core.st.urls", null));
                    } catch (Exception e) {
                        // A failed parse resets the urls to DEFAULT_URLS.
                        this.setUrls(DEFAULT_URLS);
                    }
                }

                if (json.has("tm.core.st.tput.method")) {
                    // From here on, each optInt or optString fallback repeats that getter's
                    // default, so a malformed value resets the setting instead of keeping it.
                    this.setTputMethod(json.optInt("tm.core.st.tput.method", 1));
                }

                if (json.has("core.st.dl.streams")) {
                    this.setDlStreams(json.optInt("core.st.dl.streams", 2));
                }

                if (json.has("core.st.ul.streams")) {
                    this.setUlStreams(json.optInt("core.st.ul.streams", 2));
                }

                if (json.has("core.st.dl.file.wifi")) {
                    this.setDlFileWifi(json.optString("core.st.dl.file.wifi", "/testfolder/testvec_100M.bin"));
                }

                if (json.has("core.st.dl.file.cell.4g")) {
                    this.setDlFileCell4g(json.optString("core.st.dl.file.cell.4g", "/testfolder/testvec_25600.bin"));
                }

                if (json.has("core.st.dl.file.cell.etc")) {
                    this.setDlFileCellEtc(json.optString("core.st.dl.file.cell.etc", "/testfolder/testvec_25600.bin"));
                }

                if (json.has("core.st.dl.mb.max.wifi")) {
                    this.setDlMaxWifiMb(json.optInt("core.st.dl.mb.max.wifi", 100));
                }

                if (json.has("core.st.dl.mb.max.cell.4g")) {
                    this.setDlMaxCell4gMb(json.optInt("core.st.dl.mb.max.cell.4g", 50));
                }

                if (json.has("core.st.dl.mb.max.cell.etc")) {
                    this.setDlMaxCellEtcMb(json.optInt("core.st.dl.mb.max.cell.etc", 50));
                }

                if (json.has("core.st.ul.mb.max.wifi")) {
                    this.setUlMaxWifiMb(json.optInt("core.st.ul.mb.max.wifi", 100));
                }

                if (json.has("core.st.ul.mb.max.cell.4g")) {
                    this.setUlMaxCell4gMb(json.optInt("core.st.ul.mb.max.cell.4g", 25));
                }

                if (json.has("core.st.ul.mb.max.cell.etc")) {
                    this.setUlMaxCellEtcMb(json.optInt("core.st.ul.mb.max.cell.etc", 25));
                }

                if (json.has("core.st.ping.http.url")) {
                    this.setPingHttpUrl(json.optString("core.st.ping.http.url", "https://www.google.com/favicon.ico"));
                }

                if (json.has("core.st.ping.icmp.url")) {
                    this.setPingIcmpUrl(json.optString("core.st.ping.icmp.url", "www.google.com"));
                }

                if (json.has("core.st.ping.icmp.params")) {
                    this.setPingIcmpParams(json.optString("core.st.ping.icmp.params", "-c 5 -w 10"));
                }

                if (json.has("core.st.video.res")) {
                    this.setVideoRes(json.optInt("core.st.video.res", DEFAULT_VIDEO_RES));
                }

                if (json.has("core.st.auto.uleval")) {
                    // optLong also parses numeric strings, so "600" is stored as 600, while an
                    // unparseable value stores -1.
                    this.setAutoUlEval(json.optLong("core.st.auto.uleval", -1L));
                }

                if (json.has("core.st.auto.pingeval")) {
                    this.setAutoPingEval(json.optLong("core.st.auto.pingeval", -1L));
                }

                if (json.has("core.st.auto.webeval")) {
                    this.setAutoWebEval(json.optLong("core.st.auto.webeval", -1L));
                }

                if (json.has("core.st.auto.videoeval")) {
                    this.setAutoVideoEval(json.optLong("core.st.auto.videoeval", -1L));
                }

                if (json.has("tm.core.st.run.roaming")) {
                    // No fallback is passed here, so a non-numeric value reads as 0 and stores
                    // false even though the getter defaults to true.
                    this.setRoamingRun(json.optInt("tm.core.st.run.roaming") == 1);
                }

                if (json.has("tm.core.st.iad.tae")) {
                    this.setIadTae(json.optInt("tm.core.st.iad.tae") == 1);
                }

                if (json.has("core.st.video.url")) {
                    this.setVideoUrl(json.optString("core.st.video.url", ""));
                }

                if (json.has("core.st.video.title")) {
                    this.setVideoTitle(json.optString("core.st.video.title", ""));
                }

                if (json.has("core.st.video.yt")) {
                    // Only a value of 1 marks the video as yt; any other value clears it.
                    this.setYoutube(json.optInt("core.st.video.yt") == 1);
                }

                if (json.has("core.st.video.dur")) {
                    this.setVideoDuration(json.optLong("core.st.video.dur", 30000L));
                }

                if (json.has("core.st.web.cust.ea")) {
                    this.setWebCustEa(json.optInt("core.st.web.cust.ea") == 1);
                }

                if (json.has("core.st.web.cust")) {
                    this.setWebCust(json.optString("core.st.web.cust", ""));
                }

                if (json.has("tm.core.st.skip")) {
                    // Same rule as the roaming setting: a non-numeric value stores false even
                    // though the getter defaults to true.
                    this.setSkip(json.optInt("tm.core.st.skip") == 1);
                }

            }
        } catch (Exception e) {
            // An exception stops the remaining keys, but settings applied before it stay set, and
            // the error is reported rather than thrown.
            Monitor.reportThrowable(e);
        }
    }
}
