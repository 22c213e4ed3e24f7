/*
 * Runs one of several small main-activity jobs chosen by step. These are the auth screen states
 * for activating and connecting, an auth check whose result is posted back as an AuthResultTask,
 * starting a download, a two-stage pop of the success badge, and a one-second trial countdown.
 * Steps 4 and 5 chain through withEndAction, and the countdown re-posts the activity's
 * trialTickTask until time runs out.
 */
package app.io;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.dorbenia.webcloner.AuthClient;
import com.dorbenia.webcloner.MainActivity;
import com.dorbenia.webcloner.R;

public final class MainActivityTask implements Runnable {
    public final int step;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        switch (step) {
            case 0:
                a.authStatus.setText(R.string.auth_activating);
                a.authActivateButton.setEnabled(false);
                a.authProgress.setVisibility(View.VISIBLE);
                return;
            case 1:
                a.authBackTrialButton.setVisibility(View.GONE);
                a.authStatus.setText(R.string.auth_connecting);
                a.authProgress.setVisibility(View.VISIBLE);
                a.authCodeLayout.setVisibility(View.GONE);
                a.authActivateButton.setVisibility(View.GONE);
                a.authRetryButton.setVisibility(View.GONE);
                return;
            case 2:
                int noneCode = MainActivity.noneCode;
                MainActivity ma = a;
                AuthClient.Result result;
                try {
                    // Any failure, even an Error, becomes a failed result, so the UI still
                    // receives an outcome and leaves its loading state.
                    result = ma.authClient.check(ma.deviceId);
                } catch (Throwable e) {
                    result = AuthClient.Result.fail("网络不可用");
                }
                ma.mainHandler.post(new AuthResultTask(ma, result, 0));
                return;
            case 3:
                activity.startDownload();
                return;
            case 4:
                // Scales up to 108% in 110 ms, then step 5 settles back to 100% in 180 ms with
                // overshoot, giving a brief pop.
                a.successBadge.animate().scaleX(1.08f).scaleY(1.08f).setDuration(110L)
                        .setInterpolator(new DecelerateInterpolator())
                        .withEndAction(new MainActivityTask(a, 5)).start();
                return;
            case 5:
                a.successBadge.animate().scaleX(1f).scaleY(1f).setDuration(180L)
                        .setInterpolator(new OvershootInterpolator(1.5f)).start();
                return;
            // Every step outside 0 to 5 is the trial tick; it does nothing once trialActive is
            // false, which ends the chain.
            default:
                if (a.trialActive) {
                    a.trialSeconds--;
                    a.updateTrialBadge();
                    // E.g. trialSeconds 1 drops to 0 here, so the trial ends and the expired
                    // screen shows instead of another tick being scheduled.
                    if (a.trialSeconds <= 0) {
                        a.trialActive = false;
                        a.trialBadge.setVisibility(View.GONE);
                        a.showAuthExpired();
                    } else {
                        a.mainHandler.postDelayed(a.trialTickTask, 1000L);
                    }
                }
                return;
        }
    }
}
