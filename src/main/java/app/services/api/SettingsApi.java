/*
 * Declares reading one integer setting, given a table, a default value and a state name.
 */
package app.services.api;

public interface SettingsApi {
    int getSettingInt(String table, int defaultVal, String tableState);
}
