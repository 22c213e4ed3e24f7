/*
 * Chains one scroll step to the next. When a scroll script finishes, this callback schedules the
 * following scrollAndCollect call on the renderer's handler with the same holder, latch and
 * generation.
 */
package app.io;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dorbenia.webcloner.WebViewRenderer;

import java.util.concurrent.CountDownLatch;

/**
 * Resumes scrolling 260 ms after the previous script result. step becomes scrollAndCollect's
 * second argument, and generation its last, which is compared with renderGeneration.
 */
public final class RenderDelayCallback implements ValueCallback<String> {
    public final WebViewRenderer renderer;
    public final WebView webView;
    public final int step;
    public final String pageUrl;
    public final String[] resultHolder;
    public final CountDownLatch latch;
    public final int generation;

    public RenderDelayCallback(WebViewRenderer renderer, WebView webView, int step, String pageUrl,
                               String[] resultHolder, CountDownLatch latch, int generation) {
        this.renderer = renderer;
        this.webView = webView;
        this.step = step;
        this.pageUrl = pageUrl;
        this.resultHolder = resultHolder;
        this.latch = latch;
        this.generation = generation;
    }

    @Override
    public void onReceiveValue(String value) {
        // The script's returned value is ignored; only its completion matters. The latch is not
        // counted down here, so releasing it is left to the scrollAndCollect chain.
        renderer.handler.postDelayed(() ->
                        renderer.scrollAndCollect(webView, step, pageUrl, resultHolder, latch, generation),
                260L);
    }
}
