/*
 * Declares fetching the default sensor of a type and registering or unregistering an event
 * listener for it.
 */
package app.services.api;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

public interface SensorApi {
    Sensor getDefaultSensor(int type);

    void registerListener(SensorEventListener listener, Sensor s, int samples);

    void unregisterListener(SensorEventListener listener);
}
