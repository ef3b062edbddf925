/*
 * Declares summary and detailed network usage queries for a network type, subscriber id and time
 * range; both can throw RemoteException.
 */
package app.services.api;

import android.app.usage.NetworkStats;
import android.os.RemoteException;

public interface NetworkStatsApi {
    NetworkStats querySummary(int networkType, String subscriberId,
                              long start, long end) throws RemoteException;

    NetworkStats queryDetails(int networkType, String subscriberId, long start, long end)
            throws RemoteException;
}
