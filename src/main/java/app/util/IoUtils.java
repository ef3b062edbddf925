/*
 * Static helpers for closing resources without exceptions, converting between string arrays and
 * org.json arrays, and hex-encoding bytes.
 */
package app.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;

public class IoUtils {

    /**
     * A null argument does nothing, and any exception thrown by close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The strings of the JSON array under key, or defValue when the key holds no array.
     */
    public static String[] getJsonStringArray(JSONObject json, String key, String[] defValue) {
        JSONArray array = json != null ? json.optJSONArray(key) : null;
        if (array == null) {
            return defValue;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            // optString converts an element that is not a string to its text form instead of
            // failing.
            values[i] = array.optString(i);
        }
        return values;
    }

    public static JSONArray toJsonArray(String[] values) {
        JSONArray array = new JSONArray();
        // A null input yields an empty JSON array rather than null.
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    /**
     * Two lowercase hex digits per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff instead
            // of a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
