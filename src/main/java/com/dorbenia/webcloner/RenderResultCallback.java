/*
 * Starts the scroll-and-collect pass at step 0 once a render script reports back, as long as the
 * renderer's render generation has not moved on.
 */
package com.dorbenia.webcloner;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;

public final class RenderResultCallback implements ValueCallback<String> {
    public final RenderTask owner;
    /**
     * Captured when the render started and compared with the renderer's current generation.
     */
    public final int generation;
    public final WebView webView;
    public final String url;
    public final String[] resultHolder;
    public final CountDownLatch latch;

    public RenderResultCallback(RenderTask owner, int generation, WebView webView, String url, String[] resultHolder, CountDownLatch latch) {
        this.owner = owner;
        this.generation = generation;
        this.webView = webView;
        this.url = url;
        this.resultHolder = resultHolder;
        this.latch = latch;
    }

    @Override
    public void onReceiveValue(String value) {
        // A stale generation drops the callback without starting scrolling and without counting
        // down the latch.
        if (this.generation == this.owner.renderer.renderGeneration) {
            this.owner.renderer.scrollAndCollect(this.webView, 0, this.url, this.resultHolder, this.latch, this.generation);
        }
    }
}
