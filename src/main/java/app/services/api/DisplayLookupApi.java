/*
 * Declares lookup of a Display by its integer id.
 */
package app.services.api;

import android.view.Display;

public interface DisplayLookupApi {
    Display getDisplay(int id);
}
