package app.autotest;

import android.os.AsyncTask;

/**
 * Started by a runnable when its work begins: tells the listener, on the main thread, that the
 * task is under way. A runnable that finishes first cancels it, so no progress follows the end.
 */
class TaskHolder extends AsyncTask<Void, Void, Void> {

    private final TaskListener listener;
    private final AutoTestTask task;

    TaskHolder(TaskListener listener, AutoTestTask task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!isCancelled()) {
            publishProgress();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (!isCancelled() && listener != null) {
            listener.onTaskProgress(task);
        }
    }
}
