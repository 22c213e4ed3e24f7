/*
 * Renders a page in an off-screen WebView and hands the result back to a thread that blocks for
 * it. renderPage bumps the generation, prepares the HTML, posts a RenderTask to the main looper
 * and waits on a latch for at most 7 seconds. That task creates the WebView lazily, and it is
 * reused across renders until destroyWebView. scrollAndCollect advances one scroll step per call,
 * passing the next step to a callback. Each step compares its generation with renderGeneration, so
 * a superseded render stops and releases its latch.
 */
package com.dorbenia.webcloner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.io.RenderDelayCallback;
import app.io.OuterHtmlDelayCallback;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 内置 WebView 渲染器。
 * <ul>
 *   <li>有页面内容时：解码后用 loadDataWithBaseURL 注入，baseUrl 取页面绝对 URL，
 *       charset / encoding 声明统一改成 utf-8（避免编码错位）。</li>
 *   <li>没有页面内容时：直接 loadUrl。</li>
 * </ul>
 * 懒加载素材处理：页面加载完成后分 4 步逐步滚到底部，并把 data-src/data-original/
 * data-srcset 等来源回填到 src 等属性，之后再滚回顶部。
 */
public class WebViewRenderer implements PageRenderer {

    public final Context context;
    public final Handler handler;
    public WebView webView;

    /** 渲染代际号：每次 renderPage 递增，异步回调据此比对，跳过过期代的结果。 */
    public int renderGeneration = RenderTask.INITIAL_GENERATION;

    public WebViewRenderer(Context context) {
        // Keeping only the application context means the long-lived WebView holds no reference to
        // the context passed in.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called from RenderTask.run on the main thread; a later call leaves the existing WebView and
     * its settings as they are.
     */
    public final void ensureWebView() {
        if (webView != null) return;
        webView = new WebView(context);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setMinimumFontSize(1);
        // No cache, so each render fetches fresh copies of remote resources.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setBlockNetworkImage(false);
        // UA 走 Chrome 移动端
        s.setUserAgentString("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
        try {
            // Lets an https page load http resources; a failure here only leaves the default mode.
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } catch (Throwable ignore) {}
    }

    @Override
    public final String renderPage(final String pageUrl, final String pageCharset, final byte[] pageContent) {
        // 代际号 +1：之前任何遗留的异步回调到达时都会因代际不符被跳过
        final int gen = ++renderGeneration;
        // 在主线程渲染，当前线程最多等待 7 秒
        final CountDownLatch latch = new CountDownLatch(1);
        final String[] resultHolder = new String[]{null};

        // 有内容时解码成字符串，交给 loadDataWithBaseURL 注入
        final String html;
        if (pageContent != null && pageContent.length > 0) {
            // A blank charset means UTF-8, and an unknown name makes Charset.forName throw, which
            // also falls back to UTF-8.
            String cs = (pageCharset == null || pageCharset.trim().isEmpty()) ? "UTF-8" : pageCharset;
            String decoded;
            try { decoded = new String(pageContent, Charset.forName(cs)); }
            catch (Throwable t) { decoded = new String(pageContent, StandardCharsets.UTF_8); }
            // 强制 UTF-8：把 meta charset / encoding 声明改成 utf-8，避免 WebView 自行解码错位
            decoded = decoded.replaceAll("(?i)(charset\\s*=\\s*['\"]?)[\\w-]+", "$1utf-8")
                             .replaceAll("(?i)(encoding\\s*=\\s*['\"]?)[\\w-]+", "$1utf-8");
            html = decoded;
        } else {
            html = null;
        }

        handler.post(new RenderTask(this, pageUrl, gen, resultHolder, latch, html));

        try {
            latch.await(7000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever the holder has, possibly null.
            Thread.currentThread().interrupt();
        }
        // Null unless a callback filled the holder before the wait ended.
        return resultHolder[0];
    }

    /** 把 data-* 懒加载属性回填到 src / srcset / 背景图的脚本，返回 img 数量。 */
    private static final String LAZY_ATTR_JS =
            "(function(){var attrs=['data-src','data-original','data-lazy-src','data-echo','data-url','data-actualsrc','data-lazy','data-source','data-href','data-bg','data-image'];" +
            "{var nodes=document.querySelectorAll('img,iframe,video,audio,source,embed,div,a');" +
            "for(var i=0;i<nodes.length;i++){var el=nodes[i];" +
            "for(var j=0;j<attrs.length;j++){var v=el.getAttribute(attrs[j]);" +
            "if(v&&!el.getAttribute('src')){el.setAttribute('src',v);break;}}" +
            "var ss=el.getAttribute('data-srcset');if(ss&&!el.getAttribute('srcset'))el.setAttribute('srcset',ss);" +
            "var bg=el.getAttribute('data-bg');if(bg&&!el.style.backgroundImage)el.style.backgroundImage='url('+bg+')';}}" +
            "return document.querySelectorAll('img').length;})()";

    /**
     * 触发懒加载：每一步向下滚动到页面高度的 step/4 处并回填 data-* 属性，
     * 4 步之后滚回顶部。
     */
    public final void scrollAndCollect(final WebView webView, final int step,
                                       final String pageUrl, final String[] holder,
                                       final CountDownLatch latch, final int gen) {
        // 代际不符说明 renderPage 已被下一次调用取代：直接放行等待方
        if (gen != renderGeneration) {
            latch.countDown();
            return;
        }
        // Reached once the step count hits 4; the final scroll to the top hands over to
        // OuterHtmlDelayCallback with the same holder and latch.
        if (step >= 4) {
            // 回到顶部
            webView.evaluateJavascript("window.scrollTo(0,0);",
                    new OuterHtmlDelayCallback(this, webView, pageUrl, holder, latch, gen));
            return;
        }
        final int nextStep = step + 1;
        // Step 0 scrolls to a quarter of the height and step 3 to the bottom, each time rerunning
        // the lazy-attribute script.
        webView.evaluateJavascript("(function(){var h=Math.max(document.body.scrollHeight,document.documentElement.scrollHeight);window.scrollTo(0, h*"
                        + nextStep + "/4);" + LAZY_ATTR_JS + ";return h;})()",
                new RenderDelayCallback(this, webView, nextStep, pageUrl, holder, latch, gen));
    }

    /** 回收 WebView（须在主线程调用） */
    public final void destroyWebView() {
        if (webView == null) return;
        webView.destroy();
        // Clearing the field makes the next ensureWebView build a fresh instance.
        webView = null;
    }

    /** 去掉 evaluateJavascript 返回值外层的字符串引号并还原转义 */
    public static String unquoteJs(String s) {
        // evaluateJavascript JSON-encodes string results in quotes. Numbers and "null" have no
        // quotes and come back unchanged. Each escape is decoded once, left to right, \\uXXXX
        // included: "\"a\\nb\"" becomes a, newline, b, and "\"a\\\\nb\"" becomes a, backslash, n, b.
        if (s == null || s.length() < 2) return s;
        if (s.startsWith("\"") && s.endsWith("\"")) {
            return LocalFixer.unescapeJson(s.substring(1, s.length() - 1));
        }
        return s;
    }
}
