/*
 * For the device's current network code, picks one base server plus downlink, uplink, ping and
 * website servers from range-keyed maps. The constructor fills all five maps with the same entries
 * from the config. loadFromBundle replaces them with Bundle lists whose 'copy' entries borrow URL,
 * name and count from the base list. Until selectServers runs, the getters return the blank
 * entries created here. selectServers resolves each URL template once and gives every role that
 * equals the base server the base's resolved URL.
 */
package app.speedtest2;

import android.annotation.SuppressLint;
import android.os.Bundle;

import app.calls.log.Monitor;
import app.device.AppSettings;
import app.speedtest.SpeedTestConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ServerSelector {
    LinkedHashMap<Integer, ServerEntry> allServers = new LinkedHashMap<>();
    private ServerEntry selectedServer = new ServerEntry();
    LinkedHashMap<Integer, ServerEntry> downlinkServers = new LinkedHashMap<>();
    private ServerEntry selectedDownlink = new ServerEntry();
    LinkedHashMap<Integer, ServerEntry> uplinkServers = new LinkedHashMap<>();
    private ServerEntry selectedUplink = new ServerEntry();
    LinkedHashMap<Integer, ServerEntry> pingServers = new LinkedHashMap<>();
    private ServerEntry selectedPing = new ServerEntry();
    LinkedHashMap<Integer, ServerEntry> websiteServers = new LinkedHashMap<>();
    private ServerEntry selectedWebsite = new ServerEntry();
    private final SpeedTestConfig config;

    public ServerSelector(SpeedTestConfig config) {
        this.config = config;
        loadDefaults();
    }

    /**
     * Returns the first entry in insertion order whose range contains code, so where ranges
     * overlap the earlier definition wins.
     */
    private ServerEntry findServer(int code, LinkedHashMap<Integer, ServerEntry> map) {
        for (ServerEntry serverEntry : map.values()) {
            if (serverEntry != null && serverEntry.covers(code)) {
                return serverEntry;
            }
        }
        return null;
    }

    private ServerEntry chooseServer(int code, LinkedHashMap<Integer, ServerEntry> map, ServerEntry fallback) {
        ServerEntry found = findServer(code, map);
        return found == null ? fallbackServer(map, fallback) : found;
    }

    /**
     * The entry stored under key 0 (range 0 to 0) acts as the default for each map; the caller's
     * fallback is used only when that entry is absent.
     */
    private static ServerEntry fallbackServer(Map<Integer, ServerEntry> map, ServerEntry fallback) {
        ServerEntry defaultEntry = map.get(0);
        return defaultEntry != null ? defaultEntry : fallback;
    }

    private static LinkedHashMap<Integer, ServerEntry> parseServersWithTestFile(Bundle bundle, String key, Map<Integer, ServerEntry> defaults) {
        return parseServers(bundle, key, defaults, true);
    }

    private static LinkedHashMap<Integer, ServerEntry> parseServers(Bundle bundle, String key, Map<Integer, ServerEntry> defaults, boolean withTestFile) {
        // getStringArray returns null for a missing key, which parseServerList turns into an empty
        // map, so every choice for that role falls back.
        LinkedHashMap<Integer, ServerEntry> servers = ServerParser.parseServerList(bundle.getStringArray(key));
        applyToAll(servers, defaults, withTestFile);
        return servers;
    }

    private static void appendTestFile(ServerEntry serverEntry) {
        String url = serverEntry.getUrl();
        // The check stops the suffix from being appended twice. Because name is set as well, the
        // entry no longer equals a base entry with the same key.
        if (!url.contains("/testfolder/smallfile.gif")) {
            url = url + "/testfolder/smallfile.gif";
            serverEntry.setUrl(url);
            serverEntry.setName(url);
        }
    }

    private void applyHost(ServerEntry serverEntry, String fallbackUrl) {
        // A non-blank URL gets its placeholder resolved, while a blank one takes fallbackUrl.
        // selectServers passes an empty fallbackUrl for every role except ping.
        if (serverEntry.hasUrl()) {
            serverEntry.replacePlaceholder();
        } else {
            serverEntry.setUrl(fallbackUrl);
        }
    }

    private static void copyFromDefault(ServerEntry serverEntry, Map<Integer, ServerEntry> defaults, boolean withTestFile) {
        ServerEntry defaultEntry = defaults.get(serverEntry.getKey());
        // Only entries whose URL is literally 'copy' and whose key exists in defaults are filled.
        // The entry keeps its own tag, and the copied count sets the placeholder range.
        if (defaultEntry != null && serverEntry.getUrl().equals("copy")) {
            serverEntry.setUrl(defaultEntry.getUrl());
            serverEntry.setName(defaultEntry.getName());
            serverEntry.setCount(defaultEntry.getCount());
            if (withTestFile) {
                appendTestFile(serverEntry);
            }
        }
    }

    private static void applyToAll(Map<Integer, ServerEntry> map, Map<Integer, ServerEntry> defaults, boolean withTestFile) {
        for (Map.Entry<Integer, ServerEntry> entry : map.entrySet()) {
            copyFromDefault(entry.getValue(), defaults, withTestFile);
        }
    }

    private static LinkedHashMap<Integer, ServerEntry> parseServersWithoutTestFile(Bundle bundle, String key, Map<Integer, ServerEntry> defaults) {
        return parseServers(bundle, key, defaults, false);
    }

    private void loadDefaults() {
        // putAll copies references, so until loadFromBundle runs the five maps hold the same
        // ServerEntry objects and every role resolves to the base entry.
        this.allServers = ServerParser.parseServerList(this.config.getUrls());
        this.downlinkServers.putAll(this.allServers);
        this.uplinkServers.putAll(this.allServers);
        this.pingServers.putAll(this.allServers);
        this.websiteServers.putAll(this.allServers);
    }

    private int getNetworkCode() {
        try {
            int code = AppSettings.getPrimaryNetwork().getCode();
            // Fall back to the secondary source when the primary reports no code.
            if (code <= 0) {
                code = AppSettings.getFallbackNetwork().getCode();
            }
            // A negative result becomes 0. For example, primary 0 and fallback -1 give 0, so only
            // ranges starting at 0 can match.
            return code > -1 ? code : 0;
        } catch (Exception e) {
            Monitor.logException(e);
            return 0;
        }
    }

    public void selectServers() {
        try {
            int networkCode = getNetworkCode();
            ArrayList<ServerEntry> sharedEntries = new ArrayList<>();
            // When nothing matches and there is no key-0 entry, the base is a blank entry whose
            // empty URL later resolves to the empty fallback.
            this.selectedServer = chooseServer(networkCode, this.allServers, new ServerEntry());
            this.selectedDownlink = chooseServer(networkCode, this.downlinkServers, this.selectedServer);
            // A role equal to the base is only recorded here, because resolving it separately
            // could pick a different [SERVER_IDX] than the base does.
            if (this.selectedDownlink.equals(this.selectedServer)) {
                sharedEntries.add(this.selectedDownlink);
            } else {
                applyHost(this.selectedDownlink, "");
            }
            this.selectedUplink = chooseServer(networkCode, this.uplinkServers, this.selectedServer);
            if (this.selectedUplink.equals(this.selectedServer)) {
                sharedEntries.add(this.selectedUplink);
            } else {
                applyHost(this.selectedUplink, "");
            }
            this.selectedPing = chooseServer(networkCode, this.pingServers, this.selectedServer);
            if (this.selectedPing.equals(this.selectedServer)) {
                sharedEntries.add(this.selectedPing);
            } else {
                applyHost(this.selectedPing, this.config != null ? this.config.getPingHttpUrl() : "");
            }
            this.selectedWebsite = chooseServer(networkCode, this.websiteServers, this.selectedServer);
            if (this.selectedWebsite.equals(this.selectedServer)) {
                sharedEntries.add(this.selectedWebsite);
            } else {
                applyHost(this.selectedWebsite, "");
            }
            // The base is resolved before its URL is copied to every recorded role, so all of them
            // share one resolved index. When a role is the same object as the base, the copy
            // simply rewrites its own URL.
            applyHost(this.selectedServer, "");
            if (!sharedEntries.isEmpty()) {
                Iterator<ServerEntry> it = sharedEntries.iterator();
                while (it.hasNext()) {
                    it.next().setUrl(this.selectedServer.getUrl());
                }
            }
        } catch (Exception e) {
            // A failure is logged. Roles assigned before it keep their new values, and the rest
            // keep their previous ones.
            Monitor.logException(e);
        }
    }

    public void loadFromBundle(Bundle bundle) {
        // The base list is parsed without copy handling. The role lists resolve 'copy' against it,
        // and only ping gets the test-file suffix.
        this.allServers = ServerParser.parseServerList(bundle.getStringArray("speedtest_server_url"));
        this.downlinkServers = parseServersWithoutTestFile(bundle, "speedtest_server_url_downlink", this.allServers);
        this.uplinkServers = parseServersWithoutTestFile(bundle, "speedtest_server_url_uplink", this.allServers);
        this.pingServers = parseServersWithTestFile(bundle, "speedtest_server_url_ping", this.allServers);
        this.websiteServers = parseServersWithoutTestFile(bundle, "speedtest_server_url_website", this.allServers);
    }

    public ServerEntry getSelectedServer() {
        return this.selectedServer;
    }

    public ServerEntry getSelectedDownlink() {
        return this.selectedDownlink;
    }

    public ServerEntry getSelectedUplink() {
        return this.selectedUplink;
    }

    public ServerEntry getSelectedPing() {
        return this.selectedPing;
    }

    public ServerEntry getSelectedWebsite() {
        return this.selectedWebsite;
    }
}
