/*
 * Declares reading the thermal status and setting three thresholds.
 */
package app.services.api;

public interface ThermalApi {
    int getThermalStatus();

    void setThermalThresholds(int T1, int T2, int T3);
}
