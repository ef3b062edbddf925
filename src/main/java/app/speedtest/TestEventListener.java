/*
 * Callback for progress events that carry two ints and a Bundle.
 */
package app.speedtest;

import android.os.Bundle;

public interface TestEventListener {
    void onProgress(int what, int value, Bundle data);
}
