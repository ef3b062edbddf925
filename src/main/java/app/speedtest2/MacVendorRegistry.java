/*
 * Maps hardware addresses to a RouterVendor by their first six hex digits, using as the key that
 * prefix padded with six zeros. A lazily created singleton loads the table once. It reads two
 * '#'-joined preference strings when they exist; otherwise it uses a built-in list and writes that
 * list back to preferences. getVendor only reads the table, while addVendor adds an unseen prefix
 * and rewrites both preference strings.
 */
package app.speedtest2;

import app.prefs.AppPrefs;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MacVendorRegistry {

    private static MacVendorRegistry instance;
    private HashMap<String, RouterVendor> vendorsByPrefix = new HashMap<>();

    private MacVendorRegistry() {
        loadIfEmpty();
    }

    public static MacVendorRegistry getInstance() {
        if (instance == null) {
            instance = new MacVendorRegistry();
        }
        return instance;
    }

    private void loadIfEmpty() {
        if (vendorsByPrefix == null || vendorsByPrefix.isEmpty()) {
            loadDefaults();
        }
    }

    private void addPrefixes(String prefixes, RouterVendor routerVendor) {
        String[] parts;
        // A string ending in '#', as saveToPreferences writes it, splits without a trailing empty
        // part, and empty parts from '##' are skipped. Existing keys are not overwritten, so the
        // first vendor to claim a prefix keeps it.
        if (prefixes != null && prefixes.length() > 0 && (parts = prefixes.split("#")).length > 0) {
            for (String prefix : parts) {
                if (prefix.length() > 0 && !this.vendorsByPrefix.containsKey(prefix)) {
                    this.vendorsByPrefix.put(prefix, routerVendor);
                }
            }
        }
    }

    /**
     * The built-in list is used only when the EASYBOX preference string is empty, and in that case
     * the FRITZBOX string is not read. Otherwise both stored strings are merged into the map,
     * EASYBOX first.
     */
    private void loadDefaults() {
        if (this.vendorsByPrefix == null) {
            this.vendorsByPrefix = new HashMap<>();
        }
        if (AppPrefs.getOuiEasybox().length() == 0) {
            this.vendorsByPrefix.put("002308000000", RouterVendor.EASYBOX);
            this.vendorsByPrefix.put("8A252C000000", RouterVendor.EASYBOX);
            this.vendorsByPrefix.put("944A0C000000", RouterVendor.EASYBOX);
            this.vendorsByPrefix.put("507E5D000000", RouterVendor.EASYBOX);
            this.vendorsByPrefix.put("00264D000000", RouterVendor.EASYBOX);
            this.vendorsByPrefix.put("00040E000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("00150C000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("001A4F000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("001C4A000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("001F3F000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("0024FE000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("0896D7000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("246511000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("3431C4000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("3481C4000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("5C4979000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("9CC7A6000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("BC0543000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("C02506000000", RouterVendor.FRITZBOX);
            this.vendorsByPrefix.put("C80E14000000", RouterVendor.FRITZBOX);
            // Once the list is persisted, the next load takes the preference branch instead.
            saveToPreferences();
            return;
        }
        addPrefixes(AppPrefs.getOuiEasybox(), RouterVendor.EASYBOX);
        addPrefixes(AppPrefs.getOuiFritzbox(), RouterVendor.FRITZBOX);
    }

    private void saveToPreferences() {
        if (this.vendorsByPrefix == null || this.vendorsByPrefix.isEmpty()) {
            return;
        }
        StringBuilder easyboxPrefixes = new StringBuilder(256);
        StringBuilder fritzboxPrefixes = new StringBuilder(256);
        Iterator<Map.Entry<String, RouterVendor>> it = this.vendorsByPrefix.entrySet().iterator();
        // Each vendor string holds at most 100 prefixes, each followed by '#'. Prefixes past the
        // cap, and entries of any other vendor, stay in the map but are not saved. HashMap order
        // decides which 100 are kept.
        int easyboxCount = 0;
        int fritzboxCount = 0;
        while (it.hasNext()) {
            Map.Entry<String, RouterVendor> entry = it.next();
            if (entry.getValue() == RouterVendor.EASYBOX && easyboxCount < 100) {
                easyboxPrefixes.append(entry.getKey());
                easyboxPrefixes.append("#");
                easyboxCount++;
            } else if (entry.getValue() == RouterVendor.FRITZBOX && fritzboxCount < 100) {
                fritzboxPrefixes.append(entry.getKey());
                fritzboxPrefixes.append("#");
                fritzboxCount++;
            }
        }
        AppPrefs.setOuiEasybox(easyboxPrefixes.toString());
        AppPrefs.setOuiFritzbox(fritzboxPrefixes.toString());
    }

    /**
     * Returns UNKNOWN for null input, or when the address is not exactly 12 characters after
     * trimming and removing colons; otherwise it looks up the padded prefix.
     */
    public RouterVendor getVendor(String mac) {
        if (mac == null) {
            return RouterVendor.UNKNOWN;
        }
        // Only colons are removed and letter case is kept, so 'aa:bb:cc:dd:ee:ff' becomes
        // 'aabbccddeeff' with key 'aabbcc000000'. Dash-separated input stays 17 characters long
        // and returns UNKNOWN.
        String digits = mac.trim().replace(":", "");
        if (digits.length() != 12) {
            return RouterVendor.UNKNOWN;
        }
        // OUI (first six hex digits) padded to a full address key
        String prefix = digits.substring(0, 6) + "000000";
        if (this.vendorsByPrefix.containsKey(prefix)) {
            return this.vendorsByPrefix.get(prefix);
        }
        return RouterVendor.UNKNOWN;
    }

    /**
     * Uses the same normalization as getVendor. An existing prefix keeps its vendor, and
     * preferences are rewritten for every well-formed address, even when nothing was added.
     */
    public void addVendor(String mac, RouterVendor routerVendor) {
        if (mac == null) {
            return;
        }
        String digits = mac.trim().replace(":", "");
        if (digits.length() != 12) {
            return;
        }
        String prefix = digits.substring(0, 6) + "000000";
        if (prefix != null && this.vendorsByPrefix != null && !this.vendorsByPrefix.containsKey(prefix)) {
            this.vendorsByPrefix.put(prefix, routerVendor);
        }
        saveToPreferences();
    }

    public enum RouterVendor { FRITZBOX, EASYBOX, UNKNOWN, NOT_SUPPORTED }
}
