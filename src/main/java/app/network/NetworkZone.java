package app.network;

public class NetworkZone {

    /**
     * The zone a call was made in.
     */
    public enum PlanType {
        SPENT_OUT, HOME, WORK, ROAMING
    }
}
