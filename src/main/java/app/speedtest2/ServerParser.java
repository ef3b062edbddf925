/*
 * Turns 'key;url;count;tag' strings into ServerEntry objects and collects them by key in
 * definition order.
 */
package app.speedtest2;

import app.calls.log.Monitor;

import java.util.LinkedHashMap;

/**
 * Parses semicolon-separated server definitions into ServerEntry instances.
 */
class ServerParser {

    static ServerEntry parseServer(String str) {
        ServerEntry serverEntry = null;
        try {
            // The -1 limit keeps trailing empty fields, so '5;host;;' still yields four parts with
            // an empty count and tag. Fewer than four fields yields null, and so does a null
            // string, after its exception is logged.
            String[] parts = str.split(";", -1);
            if (parts.length > 3) {
                int key = parseIntOrNegative(parts[0]);
                String name = parts[1];
                int count = parseIntOrNegative(parts[2]);
                String tag = parts[3];
                serverEntry = new ServerEntry(key, name, count, tag);
            }
        } catch (Exception e) {
            Monitor.logException(e);
        }
        return serverEntry;
    }

    static LinkedHashMap<Integer, ServerEntry> parseServerList(String[] definitions) {
        LinkedHashMap<Integer, ServerEntry> servers = new LinkedHashMap<>();
        if (definitions != null && definitions.length > 0) {
            for (String str : definitions) {
                ServerEntry entry = parseServer(str);
                // Entries whose key is missing or non-numeric (parsed as -1) are dropped. A
                // repeated key replaces the earlier entry but keeps that entry's position in the
                // map.
                if (entry != null && entry.getKey() >= 0) {
                    servers.put(entry.getKey(), entry);
                }
            }
        }
        return servers;
    }

    private static int parseIntOrNegative(String str) {
        if (str == null || str.length() <= 0) {
            return -1;
        }
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return -1;
        }
    }
}
