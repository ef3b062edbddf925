package draletro.neodata.model;

/**
 * Immutable pair of carrier name and subscription id, both set only by the constructor.
 */
public class SubscriptionInfo2 {
    private String carrier;
    private int subscriptionId;
    public SubscriptionInfo2(String carrier, int subscriptionId) {
        this.carrier = carrier;
        this.subscriptionId = subscriptionId;
    }
    public String getCarrier() {
        return carrier;
    }
    public int getSubscription_id() {
        return subscriptionId;
    }
}
