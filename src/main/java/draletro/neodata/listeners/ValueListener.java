package draletro.neodata.listeners;

/**
 * Interface for handling value changes
 */
public interface ValueListener {

    /**
     * @param value The new value
     */
    void onValueChanged(int value);
}
