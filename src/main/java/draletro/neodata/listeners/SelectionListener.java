package draletro.neodata.listeners;

/**
 * Interface for handling selection events
 */
public interface SelectionListener {

    /**
     * @param position The position of the selected item
     */
    void onSelected(int position);
}
