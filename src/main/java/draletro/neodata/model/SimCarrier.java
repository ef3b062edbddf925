/*
 * Pairs a carrier name with a subscription id. Both are fixed at construction.
 */
package draletro.neodata.model;

public class SimCarrier {
    private String carrier;
    private int subscriptionId;
    public SimCarrier(String carrier, int subscriptionId) {
        this.carrier = carrier;
        this.subscriptionId = subscriptionId;
    }
    public String getCarrier() {
        return carrier;
    }
    public int getSubscriptionId() {
        return subscriptionId;
    }
}
