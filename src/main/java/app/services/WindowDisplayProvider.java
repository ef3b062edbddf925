/*
 * Supplies the default Display through DefaultDisplayApi. The window manager is fetched from the
 * given context on first use and cached, and the method returns null when no manager is available.
 */
package app.services;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import app.services.api.DefaultDisplayApi;

public class WindowDisplayProvider implements DefaultDisplayApi {
    private Context context;
    private WindowManager windowManager;

    WindowDisplayProvider(Context context) {
        this.context = context;
    }

    /**
     * Uses the context passed in directly, not its application context.
     */
    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public Display getDefaultDisplay() {
        return getWindowManager() != null ? windowManager.getDefaultDisplay() : null;
    }
}
