package app.io;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dorbenia.webcloner.WebViewRenderer;

import java.util.concurrent.CountDownLatch;

/**
 * Resumes scrolling 260 ms after the previous script result. token becomes scrollAndCollect's
 * second argument, and generation its last, which is compared with renderGeneration.
 */
public final class RenderDelayCallback implements ValueCallback {
    public final WebViewRenderer renderer;
    public final WebView webView;
    public final int token;
    public final String script;
    public final String[] resultHolder;
    public final CountDownLatch latch;
    public final int generation;

    public RenderDelayCallback(WebViewRenderer renderer, WebView webView, int token, String script,
                               String[] resultHolder, CountDownLatch latch, int generation) {
        this.renderer = renderer;
        this.webView = webView;
        this.token = token;
        this.script = script;
        this.resultHolder = resultHolder;
        this.latch = latch;
        this.generation = generation;
    }

    @Override
    public void onReceiveValue(Object value) {
        // No generation check happens here; the delayed call runs even if a newer render has
        // started, and scrollAndCollect receives the old generation.
        renderer.handler.postDelayed(() ->
                        renderer.scrollAndCollect(webView, token, script, resultHolder, latch, generation),
                260L);
    }
}
