/*
 * Stores the result of an evaluateJavascript call in the first slot of a shared array and releases
 * one latch count, so a thread waiting on the latch can then read the value.
 */
package com.dorbenia.webcloner;

import android.webkit.ValueCallback;

import java.util.concurrent.CountDownLatch;

import org.json.JSONTokener;

public final class JsonResultCallback implements ValueCallback<String> {
    public final String[] results;
    public final CountDownLatch latch;

    public JsonResultCallback(String[] results, CountDownLatch latch) {
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void onReceiveValue(String raw) {
        // A null value leaves results[0] as it was, but the latch is still released.
        if (raw != null) {
            try {
                results[0] = new JSONTokener(raw).nextValue().toString();
            } catch (Throwable e) {
                // Fall back to manual unquoting when the value is not valid JSON.
                results[0] = WebViewRenderer.unquoteJs(raw);
            }
        }
        this.latch.countDown();
    }
}
