/*
 * Declares total and mobile byte counters, received and sent, plus a Date.
 */
package app.services.api;

import java.util.Date;

public interface TrafficApi {
    long getTotalRxBytes();

    long getTotalTxBytes();

    long getMobileRxBytes();

    long getMobileTxBytes();

    Date getDate();
}
