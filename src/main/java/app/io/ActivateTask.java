package app.io;

import com.dorbenia.webcloner.AuthClient;
import com.dorbenia.webcloner.MainActivity;

/**
 * Queued on the background executor by the activate button (MainClickListener case 4): sends the
 * code and posts the answer to AuthResultTask mode 1, which also clears loading.
 */
public final class ActivateTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String code;

    public ActivateTask(int kind, MainActivity activity, String code) {
        this.kind = kind;
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        AuthClient.Result result;
        try {
            result = a.authClient.activate(a.deviceId, code);
        } catch (RuntimeException e) {
            // Any failure still posts a result, so AuthResultTask runs and clears loading.
            result = AuthClient.Result.fail("网络不可用");
        }
        a.mainHandler.post(new AuthResultTask(a, result, 1));
    }
}
