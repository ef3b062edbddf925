package draletro.neodata.listeners;

/**
 * Interface for handling count changes
 */
public interface CountListener {

    /**
     * @param newCount The new count value
     */
    void onCountChanged(int newCount);
}
