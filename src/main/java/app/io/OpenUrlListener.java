/*
 * Click listener that hands its stored url to MainActivity.openInBrowser on every click. kind is
 * stored with the other fields, but onClick never reads it.
 */
package app.io;

import android.view.View;

import com.dorbenia.webcloner.MainActivity;

/**
 * The update button of UpdateInfoTask: opens url in a browser.
 */
public final class OpenUrlListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String url;

    public OpenUrlListener(int kind, MainActivity activity, String url) {
        this.kind = kind;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        activity.openInBrowser(url);
    }
}
