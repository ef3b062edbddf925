/*
 * Declares SIM subscription access: the active subscriptions as SubscriptionRecord values and
 * their count, the default subscription id, and adding or removing listeners for subscription
 * changes.
 */
package app.services.api;

import android.telephony.SubscriptionManager;

import app.core.sim.SubscriptionRecord;

import java.util.List;

public interface SubscriptionApi {
    List<SubscriptionRecord> getActiveSubscriptions();

    int getActiveCount();

    void addChangeListener(SubscriptionManager.OnSubscriptionsChangedListener listener);

    void removeChangeListener(SubscriptionManager.OnSubscriptionsChangedListener listener);

    int getDefaultSubscriptionId();
}
