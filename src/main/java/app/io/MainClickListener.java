/*
 * Routes clicks from the main screen's buttons by action number. The actions share or export the
 * built zip, return to the input page, handle auth code entry and trial navigation, start a scan,
 * select or clear all resource rows, download, open the AI settings dialog and cancel a running
 * job. Longer work is handed off: activation goes to the background executor, scanning and
 * cancelling go to CloneService through intents, and auth screen updates are posted to the main
 * handler.
 */
package app.io;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dorbenia.webcloner.CloneService;
import com.dorbenia.webcloner.MainActivity;
import com.dorbenia.webcloner.R;
import com.dorbenia.webcloner.ResourceAdapter;

import java.io.File;

public final class MainClickListener implements View.OnClickListener {
    /**
     * Fixed per listener; values 0 to 12 pick a specific button and any other value cancels the
     * current job.
     */
    public final int action;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                MainActivity a = activity;
                String zipPath = a.zipPath;
                // A null zipPath is replaced rather than passed to File, which would throw on
                // null.
                File file = new File(zipPath != null ? zipPath : "");
                if (!file.exists()) {
                    a.showToast("文件不存在");
                    return;
                }
                // The authority is the package name plus .fileprovider and has to match the
                // provider the app declares; the read grant lets the receiving app open the URI.
                Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/zip");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.startActivity(Intent.createChooser(intent, a.zipFileName));
                return;
            }
            case 1: {
                MainActivity a = activity;
                String zipPath = a.zipPath;
                File file = new File(zipPath != null ? zipPath : "");
                if (!file.exists()) {
                    a.showToast("文件不存在");
                    return;
                }
                // The chosen destination comes back through onActivityResult with request code
                // REQ_EXPORT, which the activity's result handling matches.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType("application/zip");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_TITLE, a.zipFileName);
                a.startActivityForResult(intent, MainActivity.REQ_EXPORT);
                return;
            }
            case 2: {
                MainActivity a = activity;
                a.urlEdit.setText("");
                a.showPage(a.pageInput);
                return;
            }
            case 3: {
                activity.startBackgroundLoad();
                return;
            }
            case 4: {
                MainActivity a = activity;
                String codeInput = a.authCodeEdit.getText() != null ? a.authCodeEdit.getText().toString() : "";
                // Surrounding spaces are dropped before the empty check, so whitespace-only input
                // shows the hint error.
                String code = codeInput.trim();
                if (code.isEmpty()) {
                    a.authCodeLayout.setError(a.getString(R.string.auth_input_hint));
                    return;
                }
                a.authCodeLayout.setError(null);
                // The loading flag blocks a second submission while one is running; AuthResultTask
                // clears it when the result arrives.
                if (a.loading) {
                    return;
                }
                a.loading = true;
                // The activating UI state is posted before the background activation starts.
                a.mainHandler.post(new MainActivityTask(a, 0));
                a.backgroundExecutor.execute(new ActivateTask(6, a, code));
                return;
            }
            case 5: {
                activity.requestDeviceCode();
                return;
            }
            case 6: {
                MainActivity a = activity;
                // Only reachable with time left on a trial; it reopens the auth gate for early
                // activation and shows the back-to-trial button.
                if (!a.trialActive || a.trialSeconds <= 0) {
                    return;
                }
                a.authGate.setVisibility(View.VISIBLE);
                a.authStatus.setText(R.string.auth_early_hint);
                a.authProgress.setVisibility(View.GONE);
                a.authCodeLayout.setVisibility(View.VISIBLE);
                a.authCodeLayout.setError(null);
                a.authActivateButton.setVisibility(View.VISIBLE);
                a.authRetryButton.setVisibility(View.GONE);
                a.authBackTrialButton.setVisibility(View.VISIBLE);
                return;
            }
            case 7: {
                MainActivity a = activity;
                // Returns to the trial with its remaining seconds, or shows the expired screen if
                // the trial ended meanwhile.
                if (a.trialActive && a.trialSeconds > 0) {
                    a.applyAuthState(true, a.trialSeconds, false);
                    return;
                }
                a.showAuthExpired();
                return;
            }
            case 8: {
                MainActivity a = activity;
                // Scanning requires a valid ticket; otherwise the click does nothing.
                if (!a.isTicketValid()) {
                    return;
                }
                String raw = a.urlEdit.getText() == null ? "" : a.urlEdit.getText().toString();
                String value = raw.trim();
                String url;
                if (value.isEmpty()) {
                    url = "";
                } else if (!value.startsWith("http://") && !value.startsWith("https://")) {
                    url = "https://" + value;
                } else {
                    url = value;
                }
                if (url.isEmpty()) {
                    a.urlLayout.setError(a.getString(R.string.invalid_url));
                    return;
                }
                a.urlLayout.setError(null);
                String cookieInput = a.cookieEdit.getText() != null ? a.cookieEdit.getText().toString() : "";
                // The cookie is kept untrimmed and stored on the activity along with the final url
                // before the service starts.
                a.cookie = cookieInput;
                a.url = url;
                a.setScanning(true);
                View hintView = a.scanHint;
                if (hintView instanceof TextView) {
                    ((TextView) hintView).setText(R.string.scanning_render);
                }
                // The scan runs in CloneService, started with the SCAN action and with the url and
                // cookie as extras.
                Intent intent = new Intent(a, CloneService.class);
                intent.setAction("com.dorbenia.webcloner.action.SCAN");
                intent.putExtra("url", url);
                intent.putExtra("cookie", a.cookie);
                a.startService(intent);
                return;
            }
            case 9: {
                ResourceAdapter adapter = activity.resourceAdapter;
                // With no adapter yet, select-all does nothing; otherwise every row is checked and
                // the list redrawn.
                if (adapter != null) {
                    for (ResourceAdapter.Row row : adapter.rows) {
                        row.checked = true;
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            case 10: {
                ResourceAdapter adapter = activity.resourceAdapter;
                // Mirror of action 9, clearing every row instead.
                if (adapter != null) {
                    for (ResourceAdapter.Row row : adapter.rows) {
                        row.checked = false;
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            case 11: {
                activity.startDownload();
                return;
            }
            case 12: {
                activity.showAiConfigDialog(null);
                return;
            }
            // Any action number above 12 lands here: a CANCEL intent goes to the service, and the
            // UI returns to the input page without waiting for the job to stop.
            default: {
                MainActivity a = activity;
                a.startService(new Intent(a, CloneService.class).setAction("com.dorbenia.webcloner.action.CANCEL"));
                a.showToast("已请求取消");
                a.showPage(a.pageInput);
                return;
            }
        }
    }
}
