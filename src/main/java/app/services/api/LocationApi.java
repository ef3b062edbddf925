/*
 * Declares location access: the last known fix and the on/off state for a named provider, and the
 * list of all providers. It also covers adding and removing update listeners with a minimum time
 * and distance, plus GPS status listeners and status snapshots.
 */
package app.services.api;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import java.util.List;

public interface LocationApi {
    Location getLastKnownLocation(String provider);

    void requestLocationUpdates(String provider, long minDelta, float minDistance, LocationListener listener);

    void removeUpdates(LocationListener listener);

    boolean isProviderEnabled(String provider);

    List<String> getAllProviders();

    void removeGpsStatusListener(GpsStatus.Listener gpsStatusListener);

    void addGpsStatusListener(GpsStatus.Listener gpsStatusListener);

    GpsStatus getGpsStatus(GpsStatus status);
}
