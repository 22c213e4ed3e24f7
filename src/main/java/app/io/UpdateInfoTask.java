/*
 * Shows the update gate on the main activity with the given title, version and notes, records
 * whether an update is required, and wires the update button to the supplied url.
 */
package app.io;

import android.view.View;

import com.dorbenia.webcloner.MainActivity;

public final class UpdateInfoTask implements Runnable {
    public final MainActivity activity;
    public final boolean updateAvailable;
    public final String title;
    public final String version;
    public final String notes;
    public final String url;

    public UpdateInfoTask(MainActivity activity, boolean updateAvailable, String title, String version, String notes, String url) {
        this.activity = activity;
        this.updateAvailable = updateAvailable;
        this.title = title;
        this.version = version;
        this.notes = notes;
        this.url = url;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        a.updateRequired = this.updateAvailable;
        a.updateTitle.setText(this.title);
        // An empty version leaves the version line blank, and any other version gets a
        // latest-version label with a v prefix; version must not be null.
        a.updateVersion.setText(this.version.isEmpty() ? "" : "最新版本 v" + this.version);
        a.updateNotes.setText(this.notes);
        a.updateGate.setVisibility(View.VISIBLE);
        // bringToFront lifts the gate above its sibling views so it covers the rest of the screen.
        a.updateGate.bringToFront();
        a.updateGate.invalidate();
        a.updateButton.setOnClickListener(new OpenUrlListener(1, a, this.url));
    }
}
