/*
 * Fetches a claim for a device code and then opens it in a browser, as two runs of the same class.
 * The first constructor builds mode 0, which calls requestClaim and posts a mode 1 instance to the
 * main handler. Mode 1 then shows a toast when no claim came back, or opens the claim page built
 * from the device value and the claim.
 */
package app.io;

import com.dorbenia.webcloner.AuthClient;
import com.dorbenia.webcloner.MainActivity;

public final class AuthTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds the AuthClient in mode 0 and the device string in mode 1.
     */
    public final Object payload;
    /**
     * In mode 0 this is the device code; in mode 1 it is the claim, or null when fetching it
     * failed.
     */
    public final String code;

    public AuthTask(MainActivity activity, AuthClient authClient, String code) {
        this.mode = 0;
        this.activity = activity;
        this.payload = authClient;
        this.code = code;
    }

    @Override
    public void run() {
        String deviceCode = code;
        MainActivity a = activity;
        switch (mode) {
            case 0: {
                AuthClient client = (AuthClient) payload;
                int noneCode = MainActivity.noneCode;
                MainActivity ma = a;
                String result;
                try {
                    AuthClient.Result res = client.requestClaim(deviceCode);
                    if (!res.ok || res.claim == null || res.claim.isEmpty()) {
                        result = null;
                    } else {
                        result = res.claim;
                    }
                } catch (Exception e) {
                    result = null;
                }
                // The argument order swaps: the claim becomes the new task's code and the device
                // code becomes its payload.
                ma.mainHandler.post(new AuthTask(ma, result, deviceCode));
                return;
            }
            default: {
                int noneCode = MainActivity.noneCode;
                if (deviceCode == null) {
                    a.showToast("获取领码凭证失败，请检查网络后重试");
                    break;
                }
                MainActivity ma = a;
                ma.openInBrowser("https://codes.example/claim?device=" + ((String) payload) + "&claim=" + deviceCode);
                break;
            }
        }
    }

    public AuthTask(MainActivity activity, String code, String device) {
        this.mode = 1;
        this.activity = activity;
        this.code = code;
        this.payload = device;
    }
}
