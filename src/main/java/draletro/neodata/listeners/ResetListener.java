package draletro.neodata.listeners;

/**
 * Interface for handling reset events
 */
public interface ResetListener {

    /**
     * Fired with no arguments, so listeners must re-read any state they need.
     */
    void onReset();
}
