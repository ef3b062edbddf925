package app.util;

import android.os.AsyncTask;

import com.vodafone.netperform.task.TaskHandle;

/**
 * The handle of a running usage load.
 */
public class UsageResult implements TaskHandle {
    private final AsyncTask task;

    public UsageResult(AsyncTask task) {
        this.task = task;
    }
}
