/*
 * Checks the messages the timing web client posts during a page load and after a load error. It
 * uses a handler on the main looper that the test idles by hand.
 */
package app.speedtest2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimingWebViewClientTest {

    @Test
    public void postsStartFinishAndError() {
        List<Message> messages = new ArrayList<>();
        // Copies each message, because the looper recycles the original after dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(Message.obtain(msg)));
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        TimingWebViewClient client = new TimingWebViewClient(handler);
        webView.setWebViewClient(client);
        // Makes the shadow WebView call the client's start and finish callbacks whenever a URL is
        // loaded.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();

        webView.loadUrl("http://127.0.0.1/page.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, messages.size());
        assertEquals(402, messages.get(0).what);
        assertEquals(403, messages.get(1).what);
        // Both messages carry a timestamp as a Long, and the finish may not come before the start.
        long started = (Long) messages.get(0).obj;
        assertTrue((Long) messages.get(1).obj >= started);

        client.onReceivedError(webView, -2, "host lookup", "http://127.0.0.1/page.html");
        // Advancing the clock by 1 s lets the delayed timeout message become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // the finish's timeout (400) was replaced by the error's, which comes 1 s after it
        assertEquals(4, messages.size());
        assertEquals(507, messages.get(2).what);
        // The error code travels as a string, not as a number.
        assertEquals("-2", messages.get(2).obj);
        assertEquals(400, messages.get(3).what);
    }
}
