/*
 * Turns WebView callbacks into Handler messages. After each finish or error it arms one delayed
 * message 400, which fires a second later unless another finish or error replaces it.
 */
package app.speedtest2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.calls.log.Monitor;
import app.device.SystemStats;

/**
 * Posts page-load events to the handler. Start and finish carry the wall-clock time so the two can
 * be paired.
 */
public final class TimingWebViewClient extends WebViewClient {
    private final Handler handler;

    public TimingWebViewClient(Handler handler) {
        this.handler = handler;
    }

    /**
     * Removes pending 509 and 400 messages, so at most one delayed 400, from the latest event,
     * stays queued.
     */
    private void cancelTimeouts() {
        synchronized (this) {
            handler.removeMessages(509);
            handler.removeMessages(400);
        }
    }

    private void scheduleTimeout() {
        handler.sendEmptyMessageDelayed(400, 1000L);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        try {
            cancelTimeouts();
            // Cancelling before posting makes the one-second delay count from this finish; a page
            // start does not cancel it.
            handler.obtainMessage(403, Long.valueOf(SystemStats.getCurrentTime())).sendToTarget();
            scheduleTimeout();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        try {
            handler.obtainMessage(402, Long.valueOf(SystemStats.getCurrentTime())).sendToTarget();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        try {
            cancelTimeouts();
            // The error code travels as a String in the message obj, unlike the Long times sent
            // for start and finish.
            handler.obtainMessage(507, String.valueOf(errorCode)).sendToTarget();
            scheduleTimeout();
        } catch (Exception e) {
            Monitor.logException(e);
        }
    }
}
