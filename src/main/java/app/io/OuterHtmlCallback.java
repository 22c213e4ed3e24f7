/*
 * Receives the page's serialized HTML from evaluateJavascript, stores it in a shared one-slot
 * array, then releases the waiting latch.
 */
package app.io;

import android.webkit.ValueCallback;

import com.dorbenia.webcloner.WebViewRenderer;

import java.util.concurrent.CountDownLatch;

import org.json.JSONTokener;

public final class OuterHtmlCallback implements ValueCallback<String> {
    public final WebViewRenderer renderer;
    public final int generation;
    public final CountDownLatch latch;
    public final String[] resultHolder;

    public OuterHtmlCallback(WebViewRenderer renderer, int generation, CountDownLatch latch, String[] resultHolder) {
        this.renderer = renderer;
        this.generation = generation;
        this.latch = latch;
        this.resultHolder = resultHolder;
    }

    @Override
    public void onReceiveValue(String raw) {
        // A stale render generation leaves resultHolder untouched but still counts down, so the
        // waiter is never left blocked.
        if (generation != renderer.renderGeneration) {
            latch.countDown();
            return;
        }

        if (raw != null) {
            try {
                // The raw value is JSON-encoded; parsing it as a JSON value strips the quotes and
                // escapes from a string result.
                resultHolder[0] = new JSONTokener(raw).nextValue().toString();
            } catch (Throwable e) {
                resultHolder[0] = WebViewRenderer.unquoteJs(raw);
            }
        }
        latch.countDown();
    }
}
