/*
 * ValueCallback that ignores the value the script reports and uses only its arrival to schedule
 * OuterHtmlTask on the renderer's handler after a delay. The six fields are passed on unchanged,
 * so the task shares the caller's resultHolder array and latch and carries the same generation
 * number.
 */
package app.io;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dorbenia.webcloner.WebViewRenderer;

import java.util.concurrent.CountDownLatch;

/**
 * After a script's result arrives, waits 450 ms on the renderer's handler before OuterHtmlTask reads
 * the page HTML under the same generation.
 */
public final class OuterHtmlDelayCallback implements ValueCallback<String> {
    public final WebViewRenderer renderer;
    public final WebView webView;
    public final String pageUrl;
    public final String[] resultHolder;
    public final CountDownLatch latch;
    public final int generation;

    public OuterHtmlDelayCallback(WebViewRenderer renderer, WebView webView, String pageUrl,
                                  String[] resultHolder, CountDownLatch latch, int generation) {
        this.renderer = renderer;
        this.webView = webView;
        this.pageUrl = pageUrl;
        this.resultHolder = resultHolder;
        this.latch = latch;
        this.generation = generation;
    }

    @Override
    public void onReceiveValue(String value) {
        renderer.handler.postDelayed(new OuterHtmlTask(renderer, webView, pageUrl, resultHolder, latch, generation), 450);
    }
}
