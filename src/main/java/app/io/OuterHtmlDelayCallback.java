package app.io;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dorbenia.webcloner.WebViewRenderer;

import java.util.concurrent.CountDownLatch;

/**
 * After a script's result arrives, waits 450 ms on the renderer's handler before OuterHtmlTask reads
 * the page HTML under the same token.
 */
public final class OuterHtmlDelayCallback implements ValueCallback {
    public final WebViewRenderer renderer;
    public final WebView webView;
    public final String script;
    public final String[] resultHolder;
    public final CountDownLatch latch;
    public final int token;

    public OuterHtmlDelayCallback(WebViewRenderer renderer, WebView webView, String script,
                               String[] resultHolder, CountDownLatch latch, int token) {
        this.renderer = renderer;
        this.webView = webView;
        this.script = script;
        this.resultHolder = resultHolder;
        this.latch = latch;
        this.token = token;
    }

    @Override
    public void onReceiveValue(Object value) {
        WebViewRenderer r = renderer;
        r.handler.postDelayed(new OuterHtmlTask(r, webView, script, resultHolder, latch, token), 450);
    }
}
