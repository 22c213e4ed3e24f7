/*
 * Asks a WebView for its document's outer HTML while the render generation is still current, and
 * hands the result to OuterHtmlCallback. Each path counts the latch down once: here on a stale
 * generation or a thrown exception, otherwise in the callback.
 */
package app.io;

import android.webkit.WebView;

import com.dorbenia.webcloner.WebViewRenderer;

import java.util.concurrent.CountDownLatch;

public final class OuterHtmlTask implements Runnable {
    public final WebViewRenderer renderer;
    public final WebView webView;
    public final String[] resultHolder;
    public final CountDownLatch latch;
    public final int generation;

    public OuterHtmlTask(WebViewRenderer renderer, WebView webView, String pageUrl, String[] resultHolder,
                         CountDownLatch latch, int generation) {
        this.renderer = renderer;
        this.webView = webView;
        this.resultHolder = resultHolder;
        this.latch = latch;
        this.generation = generation;
    }

    @Override
    public void run() {
        if (generation != renderer.renderGeneration) {
            latch.countDown();
            return;
        }

        try {
            // WebView calls must run on its UI thread; the result arrives later, asynchronously,
            // through the callback.
            webView.evaluateJavascript("document.documentElement.outerHTML",
                    new OuterHtmlCallback(renderer, generation, latch, resultHolder));
        } catch (Throwable e) {
            latch.countDown();
        }
    }
}
