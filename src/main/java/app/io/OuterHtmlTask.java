package app.io;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dorbenia.webcloner.WebViewRenderer;

import java.util.concurrent.CountDownLatch;

/**
 * Reads the rendered page's outerHTML into resultHolder[0], but only while this render is still
 * the current generation.
 */
public final class OuterHtmlTask implements Runnable {
    public final WebViewRenderer renderer;
    public final WebView webView;
    public final String[] resultHolder;
    public final CountDownLatch latch;
    public final int token;

    public OuterHtmlTask(WebViewRenderer renderer, WebView webView, String script, String[] resultHolder,
                      CountDownLatch latch, int token) {
        this.renderer = renderer;
        this.webView = webView;
        this.resultHolder = resultHolder;
        this.latch = latch;
        this.token = token;
    }

    @Override
    public void run() {
        WebView webView = this.webView;
        String[] resultHolder = this.resultHolder;
        WebViewRenderer r = renderer;
        int generation = r.renderGeneration;
        CountDownLatch latch = this.latch;
        int token = this.token;

        // A superseded render releases the latch without a result, so the waiting thread does not
        // hang.
        if (token != generation) {
            latch.countDown();
            return;
        }

        try {
            ValueCallback callback = new OuterHtmlCallback(r, token, latch, resultHolder);
            webView.evaluateJavascript("document.documentElement.outerHTML", callback);
        } catch (Throwable e) {
            latch.countDown();
        }
    }
}
