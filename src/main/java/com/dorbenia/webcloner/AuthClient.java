/*
 * Talks to an activation server. Every request is a form POST to ENDPOINT carrying an action, a
 * timestamp in seconds, a random nonce and a SecurityGuard request signature. parse accepts
 * success only when the response token verifies and its pipe-separated payload has a known kind.
 * check and activate also pass through derive, which fills the trial and invalid-code fields.
 * saveActivated stores the activation in private SharedPreferences, and cachedActivated and
 * cachedCode read it back. Network failures come out as IOException, except in activate and
 * verifyDevice, which return a result that is not ok.
 */
package com.dorbenia.webcloner;

import android.content.Context;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class AuthClient {

    /** Server address; the system property webcloner.auth.url overrides it (tests use 127.0.0.1). */
    public static final String BASE_URL     = System.getProperty("webcloner.auth.url", "https://auth.example");
    public static final String ENDPOINT     = BASE_URL + "/clonerapi.php";
    public static final String GET_CODE_URL = BASE_URL + "/id?device=";
    private static final String PREFS      = "auth_prefs";
    private static final String K_ACTIVATED= "activated";
    private static final String K_CODE     = "code";
    private static final SecureRandom RNG = new SecureRandom();

    private static final int TIMEOUT_MS = 8000;

    private final Context app;
    private final OkHttpClient http;

    public AuthClient(Context context) {
        this.app = context.getApplicationContext();
        // Connect, read and write each time out after 8 seconds, and a failed connection is not
        // retried automatically, so the caller sees the first failure.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    /* ===== 防重放 ===== */
    private static String nonce() {
        // 16 random bytes become 32 lowercase hex characters; masking with 0xff turns each byte
        // into 0..255, so every byte prints as exactly two digits.
        byte[] bb = new byte[16]; RNG.nextBytes(bb);
        StringBuilder s = new StringBuilder(32);
        for (byte x : bb) s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return s.toString();
    }

    /**
     * 解析码站返回并校验结构完整性：
     * - 基础 JSON 解析；
     * - ok=true 且带 token 时，token 必须校验通过，否则判为「响应校验失败」；
     * - 其余情况按失败响应处理，取服务器返回的 msg；
     * - 校验通过才解析业务字段，并取响应内服务器时间。
     */
    private CheckResult parse(String body) {
        final JSONObject o;
        try { o = new JSONObject(body); }
        catch (Exception e) { return Result.fail("返回数据解析失败"); }

        boolean ok = o.optBoolean("ok", false);
        String token = o.optString("token", "");
        // ok=true with an empty token does not count as success; it falls through to the not-ok
        // result below.
        if (ok && !token.isEmpty()) {
            String payload = SecurityGuard.verifyToken(token);
            if (payload == null) return Result.fail("响应校验失败");
            CheckResult r = new CheckResult();
            r.ok = true; r.tokenVerified = true;
            try {
                // The -1 limit keeps trailing empty fields, so field positions stay fixed:
                // "check|trial|3600|ABC|99|x|y" gives status trial, remain 3600, code ABC,
                // serverTs 99 and ticket "x|y".
                String[] f = payload.split("\\|", -1);
                String kindStr = f.length > 0 ? f[0] : "";
                if ("check".equals(kindStr)) {
                    r.status = val(f,1); r.remain = parseLong(val(f,2)); r.code = val(f,3); r.serverTs = parseLong(val(f,4)); r.ticket = restFrom(f,5);
                    r.msg = o.optString("msg", "");
                } else if ("activate".equals(kindStr)) {
                    r.status = val(f,1); r.code = val(f,2); r.serverTs = parseLong(val(f,3)); r.ticket = restFrom(f,4);
                    r.msg = o.optString("msg", "");
                } else if ("claim".equals(kindStr)) {
                    r.claim = val(f,1); r.serverTs = parseLong(val(f,3));
                } else if ("check_update".equals(kindStr)) {
                    // kind|has|force|vc|vname|url|ts
                    r.hasUpdate = "1".equals(val(f,1)); r.force = "1".equals(val(f,2));
                    r.versionCode = (int) parseLong(val(f,3)); r.versionName = val(f,4); r.updateUrl = val(f,5); r.serverTs = parseLong(val(f,6));
                    r.updateTitle = o.optString("title", ""); r.updateNotes = o.optString("notes", "");
                }
                else return Result.fail("未知响应类型");
            } catch (Exception e) { return Result.fail("响应字段解析失败"); }
            // Only a positive time is handed on; a missing or non-numeric field parses to 0 and is
            // skipped.
            if (r.serverTs > 0) SecurityGuard.setServerTime(r.serverTs);
            return r;
        }
        CheckResult r = new CheckResult(); r.ok = false;
        r.msg = o.optString("msg", "请求失败"); return r;
    }

    /**
     * null, empty, non-numeric or overflowing text all yield 0 instead of throwing.
     */
    private static long parseLong(String s){ try { return Long.parseLong(s); } catch (Exception e){ return 0; } }

    private String post(RequestBody body) throws IOException {
        Request req = new Request.Builder().url(ENDPOINT).post(body)
                .addHeader("User-Agent", "StRWebCloner/1.2").build();
        try (Response resp = http.newCall(req).execute()) {
            ResponseBody rb = resp.body();
            if (rb == null) throw new IOException("空响应");
            // The body is read before the status check; a non-2xx response throws IOException with
            // the status code, and its body is discarded.
            String s = rb.string();
            if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());
            return s;
        }
    }

    /**
     * An index out of range yields "" so that short payloads do not throw; for example, val of
     * ["check"] at 3 is "".
     */
    private static String val(String[] f, int i){ return (i >= 0 && i < f.length) ? f[i] : ""; }

    /**
     * Rejoins the fields from start onward with '|', so a value that itself contained '|' comes
     * back whole; a start past the end gives "".
     */
    private static String restFrom(String[] f, int start){
        if (f == null || start < 0 || start >= f.length) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < f.length; i++){
            if (i > start) sb.append('|');
            sb.append(f[i]);
        }
        return sb.toString();
    }

    private RequestBody signedBody(String action, String device, String... kv){
        String ts = String.valueOf(System.currentTimeMillis()/1000);
        String nonce = nonce();
        String rsig = SecurityGuard.requestSign(action, device, ts, nonce);
        FormBody.Builder b = new FormBody.Builder()
                .add("action", action).add("ts", ts).add("nonce", nonce).add("rsig", rsig==null?"":rsig);
        // device is left out when empty; checkUpdate relies on this by passing "".
        if (device != null && !device.isEmpty()) b.add("device", device);
        // The extra strings are read as key/value pairs; an odd key left over at the end is
        // ignored.
        for (int i=0;i+1<kv.length;i+=2) b.add(kv[i], kv[i+1]);
        return b.build();
    }

    /** A network or HTTP failure comes back as a result that is not ok. */
    public CheckResult activate(String device, String code) {
        // Only IOException is caught; parse reports its own failures as results that are not ok.
        try { return derive(parse(post(signedBody("activate", device, "code", code))), device); }
        catch (IOException e) { return Result.fail("网络不可用"); }
    }

    public boolean cachedActivated() {
        // Returns false until saveActivated has run once.
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_ACTIVATED, false);
    }

    public String cachedCode() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_CODE, "");
    }

    public CheckResult check(String device) throws IOException {
        return derive(parse(post(signedBody("check", device))), device);
    }

    /** check without the checked exception: a failed or refused answer is a result that is not ok. */
    public CheckResult verifyDevice(String device) {
        try { return check(device); } catch (IOException e) { return Result.fail("网络不可用"); }
    }

    public String getBaseUrl() { return BASE_URL; }

    /** Fills the fields MainActivity reads; the device id is the ticket secret, as in AuthResultTask. */
    private static CheckResult derive(CheckResult r, String device) {
        // trialActive needs both ok and status "trial"; trialSeconds copies remain either way, and
        // ticketSecret is always set to the device argument.
        r.trialActive = r.ok && "trial".equals(r.status); r.trialSeconds = r.remain;
        r.invalid = "invalid_code".equals(r.status); r.ticketSecret = device; return r;
    }

    /** 检查更新：上报当前版本号（device 为空）。 */
    public Result checkUpdate(int versionCode) throws IOException {
        // parse returns a CheckResult, but only the update fields are filled for this kind; derive
        // is not applied.
        return parse(post(signedBody("check_update", "", "v", String.valueOf(versionCode))));
    }

    /**
     * 申领激活码：仅凭设备向服务器申领。
     * 需同时携带 request_sig（rsig）与 claim_sig（sig）双重签名。
     */
    public Result requestClaim(String device) throws IOException {
        String ts = String.valueOf(System.currentTimeMillis()/1000);
        String nonce = nonce();
        String rsig = SecurityGuard.requestSign("claim", device, ts, nonce);
        // Claims carry a second signature over "device|ts", using the same ts as the request
        // signature.
        String csig = SecurityGuard.claimSign(device + "|" + ts);
        FormBody.Builder b = new FormBody.Builder()
                .add("action", "claim").add("device", device)
                .add("ts", ts).add("nonce", nonce)
                .add("rsig", rsig==null?"":rsig).add("sig", csig==null?"":csig);
        return parse(post(b.build()));
    }

    public void saveActivated(String code) {
        // apply writes to disk in the background, but later reads through getSharedPreferences
        // already see the new values.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(K_ACTIVATED, true).putString(K_CODE, code).apply();
    }


    public static class Result {
        public boolean ok;
        public String msg;

        public String status;
        public long remain;
        public String code;
        public long serverTs;
        public String ticket;
        public boolean tokenVerified;

        /** 申领到的激活码（claim 专用）。 */
        public String claim;

        /** 检查更新（check_update 专用）：是否有更新、是否强制、目标版本、下载地址。 */
        public boolean hasUpdate;

        public boolean force;

        public int versionCode;
        public String versionName;
        public String updateTitle;
        public String updateUrl;
        public String updateNotes;

        /**
         * Returns a CheckResult so that the same failure object can come back from parse, check
         * and activate.
         */
        public static CheckResult fail(String m){ CheckResult r = new CheckResult(); r.ok = false; r.msg = m; return r; }
    }

    /** Result of check and activate with the fields derived for the gates. */
    public static class CheckResult extends Result {
        /**
         * Set only by derive, so they stay at their defaults on results from checkUpdate and
         * requestClaim.
         */
        public boolean invalid, trialActive;
        public long trialSeconds;
        public String ticketSecret;
    }
}
