package draletro.neodata.model;

/**
 * Immutable pair of carrier name and subscription id, both set only by the constructor.
 */
public class SubscriptionInfo2 {
    private String carrier;
    private int subscription_id;
    public SubscriptionInfo2(String carrier, int subscription_id) {
        this.carrier = carrier;
        this.subscription_id = subscription_id;
    }
    public String getCarrier() {
        return carrier;
    }
    public int getSubscription_id() {
        return subscription_id;
    }
}
