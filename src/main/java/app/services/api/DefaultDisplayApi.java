/*
 * Declares access to the default Display, which WindowDisplayProvider implements.
 */
package app.services.api;

import android.view.Display;

public interface DefaultDisplayApi {
    Display getDefaultDisplay();
}
