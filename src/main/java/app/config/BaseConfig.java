/*
 * Stores configuration values in a concurrent map and reads them back with type checks, so a wrong
 * type yields the caller's default instead of an exception; the numeric getters accept any Number
 * and convert it.
 */
package app.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Typed values under string keys. A getter returns its default while the key is unset or holds
 * another type; putting null unsets the key.
 */
public class BaseConfig implements Cloneable {
    /**
     * ConcurrentHashMap rejects null values, which is why put turns null into a removal; the field
     * is not final because asBase swaps in a fresh map.
     */
    private Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key, String defValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defValue;
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    public int getInt(String key, int defValue) {
        Object value = values.get(key);
        // Narrowing follows Java rules: 3.9 gives 3, and a Long beyond the int range wraps.
        return value instanceof Number ? ((Number) value).intValue() : defValue;
    }

    public long getLong(String key, long defValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defValue;
    }

    public double getDouble(String key, double defValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defValue;
    }

    public String[] getStringArray(String key, String[] defValue) {
        Object value = values.get(key);
        return value instanceof String[] ? (String[]) value : defValue;
    }

    /**
     * A copy of the same class with its own values.
     */
    public BaseConfig asBase() {
        try {
            BaseConfig copy = (BaseConfig) super.clone();
            // super.clone copies only the field reference, so without a new map both objects would
            // share their values; stored arrays stay shared.
            copy.values = new ConcurrentHashMap<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
