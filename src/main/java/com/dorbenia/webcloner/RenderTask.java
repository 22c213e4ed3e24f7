/*
 * Performs one render on the main thread. It makes sure the renderer's WebView exists, stops any
 * earlier load, installs a client for this render, then loads either the supplied HTML or the URL.
 * The generation, result holder and latch come from WebViewRenderer.renderPage. The callbacks
 * compare the generation with renderer.renderGeneration, so once a newer render starts, this one's
 * callbacks do nothing. The waiting thread is released only through the latch, either by the
 * result callbacks or by the failure path here.
 */
package com.dorbenia.webcloner;

import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;

/** 在主线程创建并配置 WebViewClient，加载离线 HTML 或远程页面 URL。 */
public final class RenderTask implements Runnable {

    /** WebViewRenderer.renderGeneration 的初始值 */
    public static final int INITIAL_GENERATION = 0;

    public final WebViewRenderer renderer;
    public final String url;
    public final int generation;
    /**
     * One-slot array shared with the thread blocked in renderPage; whatever lands in slot 0
     * becomes its return value.
     */
    public final String[] resultHolder;
    public final CountDownLatch latch;
    public final String html;

    public RenderTask(WebViewRenderer renderer, String url, int generation,
            String[] resultHolder, CountDownLatch latch, String html) {
        this.renderer = renderer;
        this.url = url;
        this.generation = generation;
        this.resultHolder = resultHolder;
        this.latch = latch;
        this.html = html;
    }

    @Override
    public final void run() {
        try {
            // Creates the WebView on first use, which has to happen here because this runs on the
            // main looper.
            renderer.ensureWebView();

            // 先停掉之前遗留的加载
            renderer.webView.stopLoading();

            renderer.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, String finishedUrl) {
                    // 页面加载完成后先回填 data-* 懒加载属性，再交给后续回调处理。
                    // 代际不符说明本次渲染已被取代，直接忽略。
                    if (generation != renderer.renderGeneration) return;
                    view.evaluateJavascript(
                            "(function(){var attrs=['data-src','data-original','data-lazy-src','data-echo','data-url','data-actualsrc','data-lazy','data-source','data-href','data-bg','data-image'];" +
                            "{var nodes=document.querySelectorAll('img,iframe,video,audio,source,embed,div,a');" +
                            "for(var i=0;i<nodes.length;i++){var el=nodes[i];for(var j=0;j<attrs.length;j++){var v=el.getAttribute(attrs[j]);if(v&&!el.getAttribute('src')){el.setAttribute('src',v);break;}}" +
                            "var ss=el.getAttribute('data-srcset');if(ss&&!el.getAttribute('srcset'))el.setAttribute('srcset',ss);" +
                            "var bg=el.getAttribute('data-bg');if(bg&&!el.style.backgroundImage)el.style.backgroundImage='url('+bg+')';}}" +
                            "return document.querySelectorAll('img').length;})()",
                            new RenderResultCallback(RenderTask.this, generation, view, url, resultHolder, latch));
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Sub-resource errors such as a missing image are ignored; only a main-frame
                    // failure captures the current document markup.
                    if (generation != renderer.renderGeneration) return;
                    if (request != null && request.isForMainFrame()) {
                        view.evaluateJavascript("document.documentElement.outerHTML", new JsonResultCallback(resultHolder, latch));
                    }
                }
            });

            // An empty string is treated like null, so the URL itself is fetched.
            if (html != null && !html.isEmpty()) {
                // 以页面 URL 作为 baseUrl，让页面内相对路径资源可以解析
                renderer.webView.loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
            } else {
                renderer.webView.loadUrl(url);
            }
        } catch (Throwable t) {
            Log.w("WebViewRenderer", "render setup failed for " + url, t);
            // Releasing the latch here lets renderPage return null at once instead of waiting the
            // full 7 seconds.
            latch.countDown();
        }
    }
}
