/*
 * Drives a website cloner's single screen through four pages: URL input, resource selection,
 * progress and the finished ZIP. Overlay gates for licensing, forced updates and integrity
 * failures sit above those pages. User actions send intents to CloneService to scan, download or
 * cancel, and the service reports back through broadcasts that resultReceiver turns into page
 * changes and progress updates. Licence checks, update lookups, activation and device-code
 * requests run on one single-thread executor and post their view changes through mainHandler, so
 * all view work stays on the main thread. onCreate binds every view before anything else runs, and
 * a failed checkSecurity stops it early with only the tamper gate shown.
 */
package com.dorbenia.webcloner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.io.AndroidCompat;
import app.io.AuthTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    /**
     * The four content pages. After showPage's animations settle, only the page recorded in
     * currentPage is left visible.
     */
    public View pageInput, pageResources, pageProgress, pageDone;
    public TextInputEditText urlEdit, cookieEdit;
    public TextInputLayout urlLayout;
    public MaterialButton scanButton, startButton, selectAllButton, selectNoneButton;
    public MaterialButton shareButton, saveButton, againButton, cancelButton;
    public View scanProgress, scanHint;
    /**
     * May be null, so setScanning checks it before starting or stopping the effect.
     */
    public ShimmerOverlay scanShimmer;
    public RecyclerView recycler;
    public CircleProgressView progressRing;
    // ===== 授权门卫 =====
    public AuthClient authClient;
    /**
     * Computed in onCreate, and recomputed by the background load and requestDeviceCode whenever
     * it is null or empty.
     */
    public String deviceId;
    /**
     * Ticket and secret from the last accepted online check. Both must be non-empty for
     * isTicketValid to pass, and clearing either ends local verification.
     */
    public String authTicket = "";
    public String authSecret = "";   // 用于本地验签
    public TextView authStatus, trialBadge;
    /**
     * Remaining trial time in seconds. trialTickTask lowers it by one each second while
     * trialActive is true.
     */
    public long trialSeconds = 0;
    public boolean trialActive = false;
    /**
     * Keeps startBackgroundLoad from overlapping itself. It is volatile because the main thread
     * sets it and the executor thread clears it.
     */
    public volatile boolean loading = false;


    /**
     * Stops the trial countdown first so it cannot expire the session while a result is pending;
     * applyAuthState restarts it if the server still reports a trial. A call made while a load is
     * already running returns at once.
     */
    public final void startBackgroundLoad() {
        if (loading) return;
        loading = true;
        cancelTrialTick();
        // Posted rather than run directly so the method works from any thread. It shows the
        // spinner and hides every auth action until the result arrives.
        mainHandler.post(() -> {
            authProgress.setVisibility(View.VISIBLE);
            authStatus.setText(getString(R.string.auth_loading));
            authCodeLayout.setVisibility(View.GONE);
            authActivateButton.setVisibility(View.GONE);
            authRetryButton.setVisibility(View.GONE);
            authGetCodeButton.setVisibility(View.GONE);
        });
        // The executor has one thread, so this load waits behind any activation, device-code or
        // update task already queued and runs strictly after them.
        backgroundExecutor.execute(this::runBackgroundLoadTask);
    }

    private void runBackgroundLoadTask() {
        try {
            // isFinishing is checked between network steps so a closing activity stops before
            // making more requests or touching views.
            if (MainActivity.this.isFinishing()) return;
            // Shared fields are read into locals and filled if missing, so the rest of the task
            // uses one client and one device id even if the fields change meanwhile.
            AuthClient client = authClient;
            if (client == null) {
                client = new AuthClient(MainActivity.this);
                authClient = client;
            }
            String did = deviceId;
            if (did == null || did.isEmpty()) {
                did = DeviceId.computeDeviceId(MainActivity.this);
                deviceId = did;
            }

            // The update check runs before verification, and when it finds a newer build the
            // update gate wins and the auth result is ignored. Example: server versionCode 12
            // against VERSION_CODE 11 sets update to true, equal codes do not, and a null info
            // means no update.
            UpdateClient updateClient = new UpdateClient();
            UpdateClient.UpdateInfo info = updateClient.fetchLatest(client.getBaseUrl());
            if (MainActivity.this.isFinishing()) return;
            int currentCode = BuildConfig.VERSION_CODE;
            boolean update = info != null && info.versionCode > currentCode;
            if (MainActivity.this.isFinishing()) return;

            AuthClient.CheckResult result = client.verifyDevice(did);
            if (MainActivity.this.isFinishing()) return;

            // Both results go to the main thread in a single post, so the update decision and the
            // auth state are applied together.
            mainHandler.post(() -> applyBackgroundLoadUi(update, currentCode, info, result));
        } finally {
            // Cleared in finally so an exception or an early return for a finishing activity still
            // allows a later load. It is cleared before the posted UI work runs.
            loading = false;
        }
    }

    /**
     * Applies one background result on the main thread in priority order: forced update,
     * invalidated device, unauthorized status, failed check, then success. Each earlier case
     * returns, so only one branch changes the gates.
     */
    private void applyBackgroundLoadUi(boolean update, int currentCode, UpdateClient.UpdateInfo info, AuthClient.CheckResult result) {
        if (MainActivity.this.isFinishing()) return;

        // Hides the auth gate and shows the update gate. updateRequired also makes onBackPressed
        // ignore back while this gate is visible.
        if (update) {
            updateRequired = true;
            authGate.setVisibility(View.GONE);
            authBackTrialButton.setVisibility(View.GONE);
            updateVersion.setText(getString(R.string.auth_update_version, info.versionName));
            updateNotes.setText(getString(R.string.auth_update_notes, info.notes));
            updateGate.setVisibility(View.VISIBLE);
            // Picks the first non-null entry of downloadUrls that contains downloads.example. When
            // the list is null or nothing matches, it falls back to downloadUrl.
            updateButton.setOnClickListener(v -> {
                String url = info.downloadUrl;
                if (info.downloadUrls != null) {
                    for (String u : info.downloadUrls) {
                        if (u != null && u.contains("downloads.example")) {
                            url = u;
                            break;
                        }
                    }
                }
                openInBrowser(url);
            });
            return;
        }

        // An invalid result wipes the stored ticket data, the stored trial markers and the
        // in-memory ticket, so no earlier grant survives.
        if (result.invalid) {
            getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                    .remove("ticket").remove("ticket_secret").remove("last_online_verified_at").apply();

            getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                    .remove("trial_end").remove("trial_status").apply();

            authTicket = ""; authSecret = "";

            // Uses the trial path with zero seconds. The badge shows 1 minute, and the first tick
            // one second later drops the count to -1 and calls showAuthExpired.
            applyAuthState(true, 0, false);
            return;
        }

        // An unauthorized status or a failed check keeps any stored ticket but takes the same
        // zero-second trial path, so the code entry appears about a second later.
        if ("unauthorized".equals(result.status)) {
            applyAuthState(true, 0, false);
            return;
        }
        if (!result.ok) {
            applyAuthState(true, 0, false);
            return;
        }
        // On success, the trial flag and remaining seconds come straight from the server result.
        applyAuthState(result.trialActive, result.trialSeconds, false);

        // The new ticket is kept only if verifyTicket returns at least three values with a
        // positive second value. Otherwise the previous authTicket and authSecret stay in memory
        // and the preferences are left unchanged.
        long[] tk = SecurityGuard.verifyTicket(result.ticket, result.ticketSecret);
        if (tk != null && tk.length >= 3 && tk[1] > 0) {
            authTicket = result.ticket;
            authSecret = result.ticketSecret;
            // Storing the current time alongside the ticket records when the last online
            // verification succeeded.
            getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                    .putString("ticket", authTicket)
                    .putString("ticket_secret", authSecret)
                    .putLong("last_online_verified_at", System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * Always hides the auth gate and the back-to-trial button. With trial true it stores the
     * seconds, shows the badge and restarts the countdown; cancelling first keeps only one
     * trialTickTask queued. With trial false the badge hides, no countdown runs, and zh only
     * decides whether the activation toast appears.
     */
    public final void applyAuthState(boolean trial, long seconds, boolean zh) {
        authGate.setVisibility(View.GONE);
        authBackTrialButton.setVisibility(View.GONE);
        if (trial) {
            trialActive = true;
            trialSeconds = seconds;
            trialBadge.setVisibility(View.VISIBLE);
            updateTrialBadge();
            cancelTrialTick();
            mainHandler.postDelayed(trialTickTask, 1000);
        } else {
            trialActive = false;
            trialBadge.setVisibility(View.GONE);
            cancelTrialTick();
            if (zh) showToast(getString(R.string.auth_activate_ok));
        }
    }

    /**
     * Clears the in-memory ticket and leaves only code entry and activate visible, with retry
     * hidden. It does not change the visibility of authGate itself.
     */
    @SuppressLint("SetTextI18n")
    public final void showAuthExpired() {
        authTicket = "";
        cancelTrialTick();
        authBackTrialButton.setVisibility(View.GONE);
        trialBadge.setVisibility(View.GONE);
        authStatus.setText(R.string.auth_expired);
        authProgress.setVisibility(View.GONE);
        authCodeLayout.setVisibility(View.VISIBLE);
        authActivateButton.setVisibility(View.VISIBLE);
        authRetryButton.setVisibility(View.GONE);
    }

    /**
     * Resets the same state as showAuthExpired but offers only the retry button, whose listener
     * calls startBackgroundLoad.
     */
    @SuppressLint("SetTextI18n")
    public final void showAuthConnectFailed() {
        authTicket = "";
        cancelTrialTick();
        authBackTrialButton.setVisibility(View.GONE);
        trialBadge.setVisibility(View.GONE);
        authStatus.setText(R.string.auth_connect_failed_hint);
        authProgress.setVisibility(View.GONE);
        authCodeLayout.setVisibility(View.GONE);
        authActivateButton.setVisibility(View.GONE);
        authRetryButton.setVisibility(View.VISIBLE);
    }

    /**
     * Removes every pending trialTickTask from mainHandler. Each restart calls this first, so
     * ticks never stack into two decrements per second.
     */
    public final void cancelTrialTick() { mainHandler.removeCallbacks(trialTickTask); }

    /**
     * Counts down once per second while trialActive is set. It stops rescheduling when trialActive
     * is false or when the count reaches zero, which calls showAuthExpired. Example: with 2
     * seconds left, the first tick leaves 1 and reschedules, and the second reaches 0 and expires.
     */
    public final Runnable trialTickTask = new Runnable() {
        @Override
        public void run() {
            if (!trialActive) return;
            trialSeconds--;
            if (trialSeconds <= 0) {
                showAuthExpired();
                return;
            }
            updateTrialBadge();
            mainHandler.postDelayed(this, 1000);
        }
    };

    @SuppressLint("SetTextI18n")
    public final void updateTrialBadge() {
        // Rounds seconds up to whole minutes with a floor of 1: 61 seconds shows 2, 60 shows 1,
        // and 0 or less still shows 1.
        long minutes = Math.max(1L, (trialSeconds + 59L) / 60L);
        trialBadge.setText(getString(R.string.auth_trial_prefix) + " " + minutes + " " + getString(R.string.auth_trial_suffix));
    }

    public SegmentControl modeGroup;
    public MaterialButton aiConfigButton;
    /**
     * Request code that matches the create-document result in onActivityResult to the save button.
     */
    public static final int REQ_EXPORT = 3003;
    public TextView zipName, zipInfo;
    public View successBadge;
    public ImageView checkIcon;

    /**
     * Captured when the scan starts. startDownload sends these values, not whatever is in the
     * input fields later.
     */
    public String cookie = "", url = "";

    /**
     * Null until a successful scan. startDownload and the select buttons do nothing without it,
     * and the again button resets it to null.
     */
    public ResourceAdapter resourceAdapter;
    public TextView progressDetail, percentText;
    /**
     * Filled from the DONE broadcast and read by the share and save buttons.
     */
    public String zipPath, zipFileName, postNote = "";
    public int failedCount = 0;

    // 接收扫描/进度/结果广播
    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent data) {
            String action = data.getAction();
            if (action == null) return;
            switch (action) {
                case "com.dorbenia.webcloner.br.SCAN_OK": {
                    setScanning(false);
                    // Each entry has the form folder=number. An absent or empty array means
                    // nothing was found, so the page stays on input.
                    String[] counts = data.getStringArrayExtra("counts");
                    String site = data.getStringExtra("site");
                    if (counts == null || counts.length == 0) {
                        showToast(getString(R.string.no_resource));
                        break;
                    }
                    // A LinkedHashMap, so the map handed to ResourceAdapter keeps the order the
                    // service sent.
                    LinkedHashMap<ResourceType, Integer> map = new LinkedHashMap<>();
                    for (String s : counts) {
                        // Entries without exactly one '=' are skipped, unknown folders are
                        // ignored, and a repeated folder keeps its last count. Example: css=12
                        // maps the type whose folder is css to 12.
                        String[] kv = s.split("=");
                        if (kv.length != 2) continue;
                        for (ResourceType t : ResourceType.values()) {
                            if (t.folder.equals(kv[0])) {
                                map.put(t, Integer.parseInt(kv[1]));
                                break;
                            }
                        }
                    }
                    resourceAdapter = new ResourceAdapter(map);
                    recycler.setAdapter(resourceAdapter);
                    if (site != null) {
                        TextView sub = findViewById(R.id.resourcesSubtitle);
                        if (sub != null) sub.setText("已发现资源 · " + site + "（取消勾选可跳过）");
                    }
                    showPage(pageResources);
                    break;
                }
                // Re-enables scanning and shows the message; a null message becomes the generic
                // error text in showToast.
                case "com.dorbenia.webcloner.br.SCAN_ERR":
                    setScanning(false);
                    showToast(data.getStringExtra("message"));
                    break;
                case "com.dorbenia.webcloner.br.PROGRESS": {
                    int p = data.getIntExtra("percent", 0);
                    int cur = data.getIntExtra("current", 0);
                    int tot = data.getIntExtra("total", 0);
                    String msg = data.getStringExtra("message");
                    // A negative percent marks an indeterminate phase: only the message is shown
                    // and the ring keeps its last value. Otherwise the ring, percentage and counts
                    // update together, so percent 40, current 8, total 20 shows 40% and 8 / 20.
                    if (p < 0) {
                        if (msg != null) progressDetail.setText(msg);
                        percentText.setText("···");
                    } else {
                        progressRing.setProgressSmooth(p);
                        percentText.setText(p + "%");
                        progressDetail.setText(cur + " / " + tot);
                    }
                    break;
                }
                case "com.dorbenia.webcloner.br.DONE": {
                    zipPath = data.getStringExtra("zip");
                    zipFileName = data.getStringExtra("name");
                    failedCount = data.getIntExtra("failed", 0);
                    postNote = data.getStringExtra("post_note");
                    zipName.setText(zipFileName);
                    // A missing path becomes an empty path, so exists is false and the size stays
                    // blank.
                    File f = new File(zipPath == null ? "" : zipPath);
                    String size = "";
                    if (f.exists()) {
                        long length = f.length();
                        // Below 1024 bytes the size is shown in B, below 1048576 in KB, otherwise
                        // in MB, with one decimal place. Example: 1536 bytes shows 1.5 KB and
                        // 3145728 shows 3.0 MB.
                        size = length < 1024L ? length + " B"
                                : length < 1048576L ? String.format("%.1f KB", length / 1024.0f)
                                : String.format("%.1f MB", length / 1024.0f / 1024.0f);
                    }
                    String info = getString(R.string.saved_to) + " · " + size;
                    // The failed count and the post note each go on an extra line, and the note is
                    // added only when it is non-null and non-empty.
                    if (failedCount > 0) info += "\n" + failedCount + " 个资源未能下载（已跳过）";
                    if (postNote != null && !postNote.isEmpty()) info += "\n" + postNote;
                    zipInfo.setText(info);
                    showPage(pageDone);
                    // 勾勾动画：先 fade+scale 出现，再叠一段柔和弹性
                    successBadge.setScaleX(0f);
                    successBadge.setScaleY(0f);
                    successBadge.setAlpha(0f);
                    successBadge.animate().scaleX(1f).scaleY(1f).alpha(1f)
                            .setDuration(520).setStartDelay(120)
                            .setInterpolator(new OvershootInterpolator(1.8f))
                            .start();
                    // 换成可动画的勾选图标并启动动画
                    checkIcon.setImageResource(R.drawable.ic_check_animated);
                    // start runs only when the drawable set just above is Animatable.
                    Drawable d = checkIcon.getDrawable();
                    if (d instanceof Animatable) {
                        ((Animatable) d).start();
                    }
                    // At 640 ms, the 120 ms delay plus the 520 ms scale-in, the badge settles to
                    // 85% opacity, but only if it became visible at all.
                    successBadge.postDelayed(() -> {
                        if (successBadge.getAlpha() > 0f) {
                            successBadge.animate().alpha(0.85f).setDuration(320).start();
                        }
                    }, 640);
                    break;
                }
                // A download error shows the message and returns to the input page.
                case "com.dorbenia.webcloner.br.ERROR":
                    showToast(data.getStringExtra("message"));
                    showPage(pageInput);
                    break;
                default: break;
            }
        }
    };

    /**
     * Request code for the notification permission prompt made in onCreate.
     */
    private static final int PERM_REQ = 2001;

    // ===== 安全 =====
    // 有新版本需强制更新时为 true
    public boolean updateRequired = false;
    // 防篡改：运行时检测到被改动 -> 直接拒绝运行
    public boolean tampered = false;
    public View authGate, updateGate, tamperGate;
    public MaterialButton authActivateButton, authRetryButton, authGetCodeButton, authBackTrialButton;
    public TextInputLayout authCodeLayout;
    public View authProgress;
    public TextInputEditText authCodeEdit;
    public TextView updateVersion, updateNotes, updateTitle;
    public MaterialButton updateButton;
    /**
     * One worker thread shared by the background load, update check, activation and device-code
     * tasks, so they run one at a time in the order submitted. It is shut down in onDestroy.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Carries background results to the main thread and schedules trialTickTask.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 本地验签：票据未过期且签名有效
    public final boolean isTicketValid() {
        if (tampered) return false;
        if (authTicket == null || authTicket.isEmpty() || authSecret == null || authSecret.isEmpty()) {
            return false;
        }
        long[] tk = SecurityGuard.verifyTicket(authTicket, authSecret);
        if (tk == null || tk.length < 3 || tk[1] <= 0) {
            authTicket = "";
            showAuthExpired();
            return false;
        }
        return true;
    }

    /** 开始下载：用扫描时输入的 cookie/链接 + 当前勾选的模式/资源。 */
    public final void startDownload() {
        if (resourceAdapter == null) return;
        // 开始下载前再验一次票据，失效则不开始
        if (!isTicketValid()) return;
        // Collects checked rows in adapter order. An empty selection shows a toast and stops.
        Set<ResourceType> selected = new LinkedHashSet<>();
        for (ResourceAdapter.Row row : resourceAdapter.rows) {
            if (row.checked) selected.add(row.type);
        }
        if (selected.isEmpty()) {
            showToast("至少选择一种资源");
            return;
        }

        // 读取模式选择；本地/普通模式不需要 AI 配置也能直接开始
        CloneMode mode;
        // Any checked id other than the AI or local ids, including none checked, means NORMAL.
        if (modeGroup.getCheckedRadioButtonId() == R.id.rbModeAi) {
            mode = CloneMode.AI_TUNE;
        } else if (modeGroup.getCheckedRadioButtonId() == R.id.rbModeLocal) {
            mode = CloneMode.LOCAL_SMART;
        } else {
            mode = CloneMode.NORMAL;
        }
        // AI mode needs base URL, key and model all non-empty. If any is missing, the dialog opens
        // and startDownload runs again after saving, which repeats every check, including the
        // ticket check.
        AiConfig ai = AiConfig.load(this);
        // 仅在 AI 模式缺配置时引导去填写；普通/本地开箱即用
        if (mode == CloneMode.AI_TUNE && (TextUtils.isEmpty(ai.baseUrl)
                || TextUtils.isEmpty(ai.apiKey) || TextUtils.isEmpty(ai.model))) {
            // 配置完再回来继续
            showAiConfigDialog(() -> startDownload());
            return;
        }

        // The service receives folder names rather than enum values.
        ArrayList<String> foldersArr = new ArrayList<>();
        for (ResourceType t : selected) foldersArr.add(t.folder);
        // 非 AI 模式不带 AI 配置
        String aiBase = mode == CloneMode.AI_TUNE ? ai.baseUrl : "";
        // Non-AI modes send empty AI fields, so stored credentials never go to the service in
        // those modes.
        String aiKey = mode == CloneMode.AI_TUNE ? ai.apiKey : "";
        String aiModel = mode == CloneMode.AI_TUNE ? ai.model : "";

        // Clears the note and resets the progress views to 0% before the page appears, so the ring
        // does not start from a previous run's value.
        postNote = "";
        progressRing.setProgressSmooth(0);
        percentText.setText("0%");
        progressDetail.setText("准备中…");
        showPage(pageProgress);
        // The DOWNLOAD action carries folders, cookie, url, the mode label and the AI fields as
        // extras; results come back through resultReceiver.
        Intent d = new Intent(this, CloneService.class);
        d.setAction("com.dorbenia.webcloner.action.DOWNLOAD");
        d.putStringArrayListExtra("selected", foldersArr);
        d.putExtra("cookie", cookie);
        d.putExtra("url", url);
        d.putExtra("mode", mode.label);
        d.putExtra("ai_base", aiBase);
        d.putExtra("ai_key", aiKey);
        d.putExtra("ai_model", aiModel);
        startService(d);
    }

    /**
     * AI 配置弹窗：编辑接口地址、密钥和模型，保存后执行 afterSave。
     */
    @SuppressLint("SetTextI18n")
    public final void showAiConfigDialog(Runnable afterSave) {
        Dialog dlg = new Dialog(this, R.style.Theme_WebClone_Dialog);
        dlg.setContentView(R.layout.dialog_ai_config);

        AiConfig ai = AiConfig.load(this);
        TextInputEditText base = dlg.findViewById(R.id.dlgAiBase);
        TextInputEditText key = dlg.findViewById(R.id.dlgAiKey);
        TextInputEditText model = dlg.findViewById(R.id.dlgAiModel);
        base.setText(ai.baseUrl);
        key.setText(ai.apiKey);
        model.setText(ai.model);

        // 宽度：min(屏宽, 480dp) 再减去左右边距
        if (dlg.getWindow() != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is the screen width capped at 480 dp, minus 32 dp of side margin. Example:
            // density 2.0 on a 1080 px screen gives min(1080, 960) - 64 = 896 px.
            int maxPx = Math.round(480 * dm.density);
            int actualWidth = Math.min(dm.widthPixels, maxPx);
            // 左右 parent padding 16dp * 2
            int marginPx = Math.round(32 * dm.density);
            dlg.getWindow().setLayout(actualWidth - marginPx, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            dlg.getWindow().setGravity(android.view.Gravity.CENTER);
        }

        dlg.findViewById(R.id.dlgAiCancel).setOnClickListener(v -> dlg.dismiss());
        MaterialButton save = dlg.findViewById(R.id.dlgAiSave);
        save.setOnClickListener(v -> {
            String b = base.getText() == null ? "" : base.getText().toString().trim();
            String k = key.getText() == null ? "" : key.getText().toString().trim();
            String m = model.getText() == null ? "" : model.getText().toString().trim();
            ai.baseUrl = b;
            ai.apiKey = k;
            ai.model = m;
            ai.save(this);
            dlg.dismiss();
            if (afterSave != null) afterSave.run();
        });
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    /**
     * Binds all views, then stops at checkSecurity if integrity fails, leaving only the tamper
     * gate. Otherwise it sizes the pages, restores the saved mode, wires every button, handles the
     * launch intent, asks for notification permission, shows the auth gate, and starts the licence
     * and update checks in the background.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pageInput = findViewById(R.id.pageInput);
        pageResources = findViewById(R.id.pageResources);
        pageProgress = findViewById(R.id.pageProgress);
        pageDone = findViewById(R.id.pageDone);

        urlEdit = findViewById(R.id.urlEdit);
        cookieEdit = findViewById(R.id.cookieEdit);
        urlLayout = findViewById(R.id.urlLayout);
        scanButton = findViewById(R.id.btnScan);
        startButton = findViewById(R.id.btnStart);
        selectAllButton = findViewById(R.id.btnAll);
        selectNoneButton = findViewById(R.id.btnNone);
        shareButton = findViewById(R.id.btnShare);
        saveButton = findViewById(R.id.btnSave);
        againButton = findViewById(R.id.btnAgain);
        cancelButton = findViewById(R.id.btnCancel);
        scanProgress = findViewById(R.id.scanProgress);
        scanHint = findViewById(R.id.scanHint);
        scanShimmer = findViewById(R.id.scanShimmer);
        recycler = findViewById(R.id.recycler);
        progressRing = findViewById(R.id.ring);
        percentText = findViewById(R.id.pctText);
        progressDetail = findViewById(R.id.progressDetail);
        zipName = findViewById(R.id.zipName);
        zipInfo = findViewById(R.id.zipInfo);
        successBadge = findViewById(R.id.successBadge);
        checkIcon = findViewById(R.id.checkIcon);
        modeGroup = findViewById(R.id.modeGroup);
        aiConfigButton = findViewById(R.id.btnAiConfig);
        authGate = findViewById(R.id.authGate);
        authStatus = findViewById(R.id.authStatus);
        authProgress = findViewById(R.id.authProgress);
        authCodeLayout = findViewById(R.id.authCodeLayout);
        authCodeEdit = findViewById(R.id.authCodeEdit);
        authActivateButton = findViewById(R.id.authBtnActivate);
        authRetryButton = findViewById(R.id.authBtnRetry);
        authGetCodeButton = findViewById(R.id.authBtnGetCode);
        authBackTrialButton = findViewById(R.id.authBtnBackTrial);
        trialBadge = findViewById(R.id.trialBadge);
        updateGate = findViewById(R.id.updateGate);
        updateTitle = findViewById(R.id.updateTitle);
        updateVersion = findViewById(R.id.updateVersion);
        updateNotes = findViewById(R.id.updateNotes);
        updateButton = findViewById(R.id.updateBtn);
        tamperGate = findViewById(R.id.tamperGate);
        // currentPage starts at the input page, so the first showPage call animates away from it.
        currentPage = pageInput;


        // === 防篡改：原生/签名校验失败直接进拒绝页，不进业务 ===
        if (!checkSecurity()) return;

        // 页面与门卫页宽度限制为 min(屏宽, 480dp)，水平居中
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The cast below requires each page and gate to sit in a FrameLayout. Example: density 3.0
        // on a 1080 px screen gives min(1080, 1440) = 1080, full width; a 1600 px screen at
        // density 2.0 gives 960 px.
        int maxWidth = Math.min(metrics.widthPixels, Math.round(metrics.density * 480f));
        for (int id : new int[] {R.id.pageInput, R.id.pageResources, R.id.pageProgress, R.id.pageDone}) {
            View page = findViewById(id);
            if (page != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) page.getLayoutParams();
                lp.width = maxWidth;
                lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                page.setLayoutParams(lp);
            }
        }
        for (int id : new int[] {R.id.authGateScroll, R.id.updateGateScroll, R.id.tamperGateScroll}) {
            View gate = findViewById(id);
            if (gate != null) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gate.getLayoutParams();
                lp.width = maxWidth;
                lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
                gate.setLayoutParams(lp);
            }
        }
        // 试用角标顶部居中，上边距 10dp
        View badge = findViewById(R.id.trialBadge);
        if (badge != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badge.getLayoutParams();
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL;
            int topPx = Math.round(metrics.density * 10f);
            // Layout params are set again only when the top margin differs from 10 dp.
            if (lp.topMargin != topPx) {
                lp.topMargin = topPx;
                badge.setLayoutParams(lp);
            }
        }

        // The saved string maps local and ai to their radio ids; anything else, including no saved
        // value, selects normal.
        String savedMode = getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString(PREF_MODE, "normal");
        int modeId = R.id.rbModeNormal;
        if ("local".equals(savedMode)) {
            modeId = R.id.rbModeLocal;
        } else if ("ai".equals(savedMode)) {
            modeId = R.id.rbModeAi;
        }
        modeGroup.check(modeId);
        aiConfigButton.setVisibility(modeId == R.id.rbModeAi ? View.VISIBLE : View.GONE);
        // Shows the AI config button only for AI mode and saves the choice at once, so the next
        // launch restores it.
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            aiConfigButton.setVisibility(checkedId == R.id.rbModeAi ? View.VISIBLE : View.GONE);
            getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                    .putString(PREF_MODE, checkedId == R.id.rbModeLocal ? "local" : checkedId == R.id.rbModeAi ? "ai" : "normal")
                    .apply();
        });

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setNestedScrollingEnabled(false);

        scanButton.setOnClickListener(v -> {
            String link = urlEdit.getText() == null ? "" : urlEdit.getText().toString().trim();
            if (TextUtils.isEmpty(link)) {
                urlLayout.setError("请输入网页链接");
                return;
            }
            if (!link.matches("^https?://.*")) {
                urlLayout.setError("链接需以 http:// 或 https:// 开头");
                return;
            }
            urlLayout.setError(null);
            url = link;
            cookie = cookieEdit.getText() == null ? "" : cookieEdit.getText().toString().trim();
            setScanning(true);
            Intent i = new Intent(this, CloneService.class);
            i.setAction(CloneService.ACTION_SCAN);
            i.putExtra(CloneService.EXTRA_URL, url);
            i.putExtra(CloneService.EXTRA_COOKIE, cookie);
            startService(i);
        });

        selectAllButton.setOnClickListener(v -> {
            if (resourceAdapter != null) resourceAdapter.selectAll(true);
        });
        selectNoneButton.setOnClickListener(v -> {
            if (resourceAdapter != null) resourceAdapter.selectAll(false);
        });
        startButton.setOnClickListener(v -> startDownload());
        aiConfigButton.setOnClickListener(v -> showAiConfigDialog(null));

        // Sends ACTION_CANCEL and returns to input without waiting for the service to confirm.
        cancelButton.setOnClickListener(v -> {
            Intent i = new Intent(this, CloneService.class);
            i.setAction(CloneService.ACTION_CANCEL);
            startService(i);
            showPage(pageInput);
        });
        // Shares the ZIP through a FileProvider URI under the package's fileprovider authority and
        // grants read access to the receiving app. It does nothing until a DONE broadcast has set
        // zipPath.
        shareButton.setOnClickListener(v -> {
            if (zipPath == null) return;
            File f = new File(zipPath);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/zip");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "分享 ZIP"));
        });
        // Opens the create-document picker with the ZIP name, or website.zip when the name is
        // null; the copy happens in onActivityResult under REQ_EXPORT.
        saveButton.setOnClickListener(v -> {
            if (zipPath == null) return;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            create.addCategory(Intent.CATEGORY_OPENABLE);
            create.setType("application/zip");
            create.putExtra(Intent.EXTRA_TITLE, zipFileName == null ? "website.zip" : zipFileName);
            startActivityForResult(create, REQ_EXPORT);
        });
        // Clears the inputs and the scan result, so the next download needs a new scan.
        againButton.setOnClickListener(v -> {
            urlEdit.setText("");
            cookieEdit.setText("");
            urlLayout.setError(null);
            resourceAdapter = null;
            showPage(pageInput);
        });

        // 处理外部 Deep Link（strcloner://getid）或带链接的 VIEW 意图
        handleIntent(getIntent());
        // 申请通知权限（Android 13+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.POST_NOTIFICATIONS"},
                    PERM_REQ);
        }

        // Client and device id are created before the gate shows, and the background tasks reuse
        // them.
        authClient = new AuthClient(this);
        deviceId = DeviceId.computeDeviceId(this);

        // 先显示门卫页
        authGate.setVisibility(View.VISIBLE);

        // An empty code sets an error on the field. Otherwise the button stays disabled until the
        // result is posted back. Success applies the returned trial state with the success toast;
        // failure shows an error but still restores a trial if the server reports one as active.
        authActivateButton.setOnClickListener(v -> {
            String code = authCodeEdit.getText() == null ? "" : authCodeEdit.getText().toString().trim();
            if (code.isEmpty()) {
                authCodeLayout.setError("请输入卡密");
                return;
            }
            authCodeLayout.setError(null);
            authActivateButton.setEnabled(false);
            // Falls back to a new client when the field is null; that client is not stored back.
            final AuthClient client = authClient != null ? authClient : new AuthClient(this);
            backgroundExecutor.execute(() -> {
                AuthClient.CheckResult result = client.activate(deviceId, code);
                mainHandler.post(() -> {
                    authActivateButton.setEnabled(true);
                    if (result.ok) applyAuthState(result.trialActive, result.trialSeconds, true);
                    else {
                        authCodeLayout.setError("卡密无效或已用完");
                        if (result.trialActive) applyAuthState(true, result.trialSeconds, false);
                    }
                });
            });
        });
        authRetryButton.setOnClickListener(v -> startBackgroundLoad());
        authGetCodeButton.setOnClickListener(v -> requestDeviceCode());
        // Shows every gate option; back-to-trial appears only while a trial is running.
        trialBadge.setOnClickListener(v -> {
            // 点试用角标重新打开门卫页
            authGate.setVisibility(View.VISIBLE);
            authStatus.setText(R.string.auth_gate_subtitle);
            authProgress.setVisibility(View.GONE);
            authCodeLayout.setVisibility(View.VISIBLE);
            authActivateButton.setVisibility(View.VISIBLE);
            authGetCodeButton.setVisibility(View.VISIBLE);
            authRetryButton.setVisibility(View.VISIBLE);
            authBackTrialButton.setVisibility(trialActive ? View.VISIBLE : View.GONE);
        });
        // Hides the gate and refreshes the badge text. The countdown started by applyAuthState
        // keeps running throughout.
        authBackTrialButton.setOnClickListener(v -> {
            authGate.setVisibility(View.GONE);
            authBackTrialButton.setVisibility(View.GONE);
            updateTrialBadge();
        });
        // 后台联网校验授权
        startBackgroundLoad();

        // 后台异步检查更新，有新版才弹出更新页。
        AuthClient gateClient = authClient;
        if (gateClient == null) {
            gateClient = new AuthClient(this);
            authClient = gateClient;
        }
        final AuthClient finalAuthClient = gateClient;
        // A second update lookup queued on the same executor after the initial load. It acts only
        // when a newer version exists and the activity is not finishing, showing the update gate
        // over whatever auth state is present.
        backgroundExecutor.execute(() -> {
            UpdateClient client = new UpdateClient();
            UpdateClient.UpdateInfo info = client.fetchLatest(finalAuthClient.getBaseUrl());
            int currentVersionCode = BuildConfig.VERSION_CODE;
            boolean hasUpdate = info != null && info.versionCode > currentVersionCode;
            if (!hasUpdate || isFinishing()) return;
            mainHandler.post(() -> {
                updateRequired = true;
                authBackTrialButton.setVisibility(View.GONE);
                updateVersion.setText(getString(R.string.auth_update_version, info.versionName));
                updateNotes.setText(getString(R.string.auth_update_notes, info.notes));
                updateGate.setVisibility(View.VISIBLE);
                updateButton.setOnClickListener(button -> {
                    // 优先使用指定域名的下载地址
                    String url = info.downloadUrl;
                    if (info.downloadUrls != null) {
                        for (String u : info.downloadUrls) {
                            if (u != null && u.contains("downloads.example")) {
                                url = u;
                                break;
                            }
                        }
                    }
                    openInBrowser(url);
                });
            });
        });
    }

    /**
     * Makes sure a client and device id exist, then queues an AuthTask on the shared executor, so
     * it waits for any load or activation already queued.
     */
    public final void requestDeviceCode() {
        if (authClient == null) authClient = new AuthClient(this);
        // 确保 deviceId 已计算
        if (deviceId == null || deviceId.isEmpty()) deviceId = DeviceId.computeDeviceId(this);
        // 在后台线程执行设备码请求
        backgroundExecutor.execute(new AuthTask(this, authClient, deviceId));
    }

    /**
     * Pins the VIEW intent to the first handler, other than this app, whose label contains a
     * browser keyword, or else to the first other handler. With no such handler the intent goes
     * out unpinned. Any failure falls back to a chooser, and if that also fails a toast is shown.
     */
    public final void openInBrowser(String u) {
        try {
            Intent b = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            b.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 优先选非本应用的浏览器
            PackageManager pm = getPackageManager();
            java.util.List<ResolveInfo> handlers = pm.queryIntentActivities(b, 0);
            ResolveInfo best = null;
            for (ResolveInfo h : handlers) {
                String pkg = h.activityInfo.packageName;
                if (getPackageName().equals(pkg)) continue;
                // Lowercasing makes keyword matching case-insensitive; concatenating with an empty
                // string turns a null label into the text null.
                String label = ("" + h.activityInfo.applicationInfo.loadLabel(pm)).toLowerCase();
                // 优先选标签含 browser/chrome/浏览器 的应用，其次选第一个第三方
                if (label.contains("browser") || label.contains("chrome") || label.contains("浏览器")) {
                    best = h;
                    break;
                }
                if (best == null) best = h;
            }
            if (best != null) {
                b.setPackage(best.activityInfo.packageName);
            }
            startActivity(b);
        } catch (Throwable t) {
            // 回退：弹出选择器让用户选浏览器
            try {
                Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(u)),
                        "选择浏览器");
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            } catch (Throwable t2) {
                showToast("无法打开浏览器");
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_EXPORT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try (InputStream in = new FileInputStream(zipPath);
                 OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                if (out != null) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                }
                showToast("已保存");
            } catch (Exception e) {
                showToast("保存失败");
            }
        }
    }

    /**
     * Disables the scan button while a scan is pending and shows the spinner and hint; SCAN_OK and
     * SCAN_ERR both call this with false.
     */
    public final void setScanning(boolean on) {
        scanButton.setEnabled(!on);
        scanProgress.setVisibility(on ? View.VISIBLE : View.GONE);
        scanHint.setVisibility(on ? View.VISIBLE : View.GONE);
        if (scanShimmer == null) return;
        if (on) scanShimmer.startShimmer();
        else scanShimmer.stopShimmer();
    }

    /**
     * The page showPage last switched to. Comparing against it makes a repeated call for the same
     * page a no-op.
     */
    public View currentPage;

    /**
     * Overlaps the two transitions: the new page fades in, rises 24 px and grows from 0.96 scale
     * over 340 ms while the previous page fades out upward over 200 ms. Pages that are neither
     * next nor prev are hidden and reset at once.
     */
    public final void showPage(View next) {
        if (next == currentPage) return;
        View prev = currentPage;
        currentPage = next;

        View[] all = { pageInput, pageResources, pageProgress, pageDone };
        for (View v : all) {
            if (v == null) continue;
            // Every page's running animation is cancelled first, so a fast second switch starts
            // from a known state.
            v.animate().cancel();
            if (v != next && v != prev) {
                // 完全闲置的页面直接隐藏（不参与动画）
                v.setVisibility(View.GONE);
                v.setAlpha(1f);
                v.setTranslationY(0f);
                v.setScaleX(1f);
                v.setScaleY(1f);
            }
        }

        // 新页面入场：完成即带动效，无需等待上一个页面退场
        next.setVisibility(View.VISIBLE);
        next.setAlpha(0f);
        next.setTranslationY(24f);
        next.setScaleX(0.96f);
        next.setScaleY(0.96f);
        next.animate()
                .alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
                .setDuration(340)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // 上一页渐隐退场
        if (prev != null && prev != next) {
            prev.animate()
                    .alpha(0f).translationY(-12f).scaleX(1.02f).scaleY(1.02f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        // Hides the old page and restores its alpha, offset and scale, so it can
                        // animate in again later.
                        prev.setVisibility(View.GONE);
                        prev.setAlpha(1f);
                        prev.setTranslationY(0f);
                        prev.setScaleX(1f);
                        prev.setScaleY(1f);
                    })
                    .start();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }

    /** 解析 Deep Link：strcloner://getid 请求设备码，其它 VIEW 链接填入网址框。 */
    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        Uri data = intent.getData();
        if (data == null) return;

        // Scheme and host are compared case-insensitively, and the action is not checked here.
        if ("strcloner".equalsIgnoreCase(data.getScheme()) && "getid".equalsIgnoreCase(data.getHost())) {
            requestDeviceCode();
            return;
        }

        // Any other data URI only fills the link field, and only for ACTION_VIEW; no scan starts.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            urlEdit.setText(data.toString());
        }
    }

    @Override
    public final void onPause() {
        // Unregistering throws if registration failed in onResume, so the exception is ignored.
        // Stopping the tick pauses the trial countdown until onResume triggers a new background
        // load.
        try { unregisterReceiver(resultReceiver); } catch (Exception ignored) {}
        cancelTrialTick();
        super.onPause();
    }

    @Override
    public final void onBackPressed() {
        // 防篡改或要求更新时，禁止通过返回键绕过拦截
        if (tampered) return;
        // While tampered is set, back is always ignored. With an update required, it is ignored
        // only while the update gate is actually visible.
        if (updateRequired && updateGate != null && updateGate.getVisibility() == View.VISIBLE) return;
        super.onBackPressed();
    }

    /**
     * False until the first onResume, so the resume right after onCreate does not repeat the
     * checks onCreate already ran.
     */
    public boolean wasResumed = false;

    @Override
    public final void onResume() {
        super.onResume();
        // Registers the five actions resultReceiver handles. API 33 and above register through
        // AndroidCompat.registerActivityReceiver, and registration errors are ignored.
        IntentFilter f = new IntentFilter();
        f.addAction("com.dorbenia.webcloner.br.SCAN_OK");
        f.addAction("com.dorbenia.webcloner.br.SCAN_ERR");
        f.addAction("com.dorbenia.webcloner.br.PROGRESS");
        f.addAction("com.dorbenia.webcloner.br.DONE");
        f.addAction("com.dorbenia.webcloner.br.ERROR");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AndroidCompat.registerActivityReceiver(this, resultReceiver, f);
            } else {
                registerReceiver(resultReceiver, f);
            }
        } catch (Exception ignored) {}

        // 从后台切回：重新做完整性检测并刷新授权，有异常则不恢复业务
        if (wasResumed) {
            // Later resumes re-run the integrity check and a full licence refresh; a failed check
            // leaves the tamper gate up and skips the refresh.
            if (!checkSecurity()) return;
            startBackgroundLoad();
        } else {
            wasResumed = true;
        }
    }

    @Override
    public final void onDestroy() {
        cancelTrialTick();
        // shutdownNow attempts to interrupt the running task and discards queued ones.
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    // === 完整性检测：原生 + 签名校验；任一失败即拒绝运行。
    /** 检测异常时进入拒绝页。返回 false 表示应终止业务（门卫）。 */
    public final boolean checkSecurity() {
        // Both checks lead to the same tamper gate, and showTamperGate sets tampered, which makes
        // isTicketValid and back presses refuse from then on.
        if (!SecurityGuard.isNativeReady()) {
            showTamperGate(getString(R.string.tamper_desc));
            return false;
        }
        if (!SecurityGuard.isOfficialSignature(this)) {
            showTamperGate(getString(R.string.tamper_desc));
            return false;
        }
        return true;
    }

    /** 展示防篡改拒绝页。 */
    public final void showTamperGate(String reason) {
        // The flag is set before any view work, so it holds even when the description view is
        // missing. Errors while setting the text are ignored.
        tampered = true;
        try {
            View ad = tamperGate == null ? null : tamperGate.findViewById(R.id.tamperDesc);
            if (ad != null) ((TextView) ad).setText(reason);
        } catch (Throwable ignored) {}
        if (tamperGate != null) tamperGate.setVisibility(View.VISIBLE);
    }

    /** 短 Toast；消息为空时显示通用错误。 */
    public final void showToast(String msg) {
        Toast.makeText(this, msg == null ? "发生错误" : msg, Toast.LENGTH_SHORT).show();
    }

    public static final int noneCode = 0;

    /**
     * Key in app_prefs for the saved clone mode string: normal, local or ai.
     */
    private static final String PREF_MODE = "mode";
}
