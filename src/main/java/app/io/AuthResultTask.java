/*
 * Applies the outcome of a license check or of a code activation to the main activity's auth
 * screen. Mode 0 handles the check posted by MainActivityTask step 2, and may grant full access,
 * start a trial countdown, or show the expired or failed state. Any other mode handles an
 * activation attempt. Both modes clear the loading flag first, and accept a result only when it is
 * ok and token-verified and carries a ticket that SecurityGuard.verifyTicket accepts for this
 * device.
 */
package app.io;

import android.view.View;

import com.dorbenia.webcloner.AuthClient;
import com.dorbenia.webcloner.MainActivity;
import com.dorbenia.webcloner.R;
import com.dorbenia.webcloner.SecurityGuard;

public final class AuthResultTask implements Runnable {
    /**
     * 0 selects the check branch; every other value selects the activation branch.
     */
    public final int mode;
    public final MainActivity activity;
    public final AuthClient.Result result;

    public AuthResultTask(MainActivity activity, AuthClient.Result result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MainActivity a = activity;
                AuthClient.Result r = result;
                // Cleared first, so a new check or activation can start whatever the outcome.
                a.loading = false;
                if (r == null || !r.ok || !r.tokenVerified) {
                    a.showAuthConnectFailed();
                    return;
                }
                String status = r.status;
                if ("active".equals(status) || "trial".equals(status)) {
                    // Index 0 is read as the ticket kind and index 1 as remaining seconds; a null
                    // array or one with fewer than three elements is shown as a failed connection.
                    long[] ticket = SecurityGuard.verifyTicket(r.ticket, a.deviceId);
                    if (ticket == null || ticket.length < 3) {
                        a.showAuthConnectFailed();
                        return;
                    }
                    int kind = (int) ticket[0];
                    long remaining = ticket[1];
                    a.authTicket = r.ticket != null ? r.ticket : "";
                    a.authSecret = a.deviceId;
                    // Kind 2 persists the returned code and applies the non-trial state with zero
                    // seconds.
                    if (kind == 2) {
                        a.authClient.saveActivated(r.code != null ? r.code : "");
                        a.applyAuthState(false, 0L, false);
                        return;
                    }
                    // Kind 1 with time left starts a trial, e.g. ticket {1, 600, …} sets
                    // trialSeconds to 600. Kind 1 with 0 remaining, or any kind other than 1 or 2,
                    // falls through to the expired screen.
                    if (kind == 1 && remaining > 0) {
                        a.trialSeconds = remaining;
                        a.applyAuthState(true, remaining, false);
                        return;
                    }
                    a.showAuthExpired();
                    return;
                }
                // An invalid code clears the stored code and the ticket, stops the trial tick and
                // reopens code entry, preferring the server message over the default text.
                if ("invalid_code".equals(status)) {
                    a.authClient.saveActivated("");
                    String msg = r.msg;
                    String text = msg != null && !msg.isEmpty()
                            ? msg : a.getString(R.string.auth_invalid_code);
                    a.authTicket = "";
                    a.cancelTrialTick();
                    a.authBackTrialButton.setVisibility(View.GONE);
                    a.trialBadge.setVisibility(View.GONE);
                    a.authStatus.setText(text);
                    a.authProgress.setVisibility(View.GONE);
                    a.authCodeLayout.setVisibility(View.VISIBLE);
                    a.authActivateButton.setVisibility(View.VISIBLE);
                    a.authRetryButton.setVisibility(View.GONE);
                    return;
                }
                if ("expired".equals(status)) {
                    a.authTicket = "";
                    a.showAuthExpired();
                    return;
                }
                // Any other status, including null, is shown as a connection failure.
                a.showAuthConnectFailed();
                return;
            }
            default: {
                MainActivity a = activity;
                AuthClient.Result r = result;
                a.loading = false;
                a.authActivateButton.setEnabled(true);
                // Activation succeeds only with status active; a null result gets the default
                // error text because r.msg is read only when r is non-null.
                if (r == null || !r.ok || !r.tokenVerified || !"active".equals(r.status)) {
                    a.authProgress.setVisibility(View.GONE);
                    String msg = r != null && r.msg != null && !r.msg.isEmpty()
                            ? r.msg : a.getString(R.string.auth_activate_wrong);
                    a.authCodeLayout.setError(msg);
                    a.authStatus.setText(msg);
                    return;
                }
                long[] ticket = SecurityGuard.verifyTicket(r.ticket, a.deviceId);
                // Unlike the check branch, a trial ticket (kind 1) is rejected here; only kind 2
                // completes activation.
                if (ticket == null || ticket.length < 3 || ticket[0] != 2L) {
                    a.authProgress.setVisibility(View.GONE);
                    String msg = r.msg != null && !r.msg.isEmpty()
                            ? r.msg : a.getString(R.string.auth_activate_wrong);
                    a.authCodeLayout.setError(msg);
                    a.authStatus.setText(msg);
                    return;
                }
                a.authTicket = r.ticket;
                a.authSecret = a.deviceId;
                a.authClient.saveActivated(r.code != null ? r.code : "");
                a.applyAuthState(false, 0L, true);
                return;
            }
        }
    }
}
