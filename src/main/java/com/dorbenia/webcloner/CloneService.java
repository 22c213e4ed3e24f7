/*
 * Runs website cloning as a foreground service in two separately started steps. ACTION_SCAN builds
 * a CloneEngine, scans the URL, saves engine state to a file and broadcasts per-type resource
 * counts. ACTION_DOWNLOAD uses the engine held in memory, or restores it from that file, or
 * creates a new one; it then exports the chosen resource types to a zip and, depending on the
 * mode, post-processes the site folder and zips it again. Each job runs on a single worker thread
 * and ends with stopSelf, while progress and results go out as broadcasts limited to this package
 * and are mirrored in notification 1.
 */
package com.dorbenia.webcloner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.io.CloneEventForwarder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CloneService extends Service {

    private static final String TAG = "CloneService";
    private static final String CHANNEL_ID = "clone_channel";

    public static final String ACTION_SCAN     = "com.dorbenia.webcloner.action.SCAN";
    public static final String ACTION_DOWNLOAD = "com.dorbenia.webcloner.action.DOWNLOAD";
    public static final String ACTION_CANCEL   = "com.dorbenia.webcloner.action.CANCEL";

    /**
     * Broadcast actions; emit sends each one only to this package.
     */
    public static final String BR_PROGRESS  = "com.dorbenia.webcloner.br.PROGRESS";
    public static final String BR_SCAN_OK   = "com.dorbenia.webcloner.br.SCAN_OK";
    public static final String BR_SCAN_ERR  = "com.dorbenia.webcloner.br.SCAN_ERR";
    public static final String BR_DONE      = "com.dorbenia.webcloner.br.DONE";
    public static final String BR_ERROR     = "com.dorbenia.webcloner.br.ERROR";

    public static final String EXTRA_URL    = "url";
    public static final String EXTRA_COOKIE = "cookie";

    /**
     * Extras of BR_SCAN_OK: the site name and a String[] of "folder=count" entries.
     */
    public static final String EX_SITE   = "site";
    public static final String EX_COUNTS = "counts";

    /**
     * Shared by both jobs: runScan creates it, the download job restores or creates it when null,
     * and cancelReceiver sets its cancelled flag from the main thread.
     */
    private CloneEngine engine;
    private PageRenderer renderer;
    private CloneEngine.ScanResult lastScan;
    private String currentUrl;
    private String currentCookie;
    /**
     * The one background job thread; run starts a new one only after the previous one has
     * finished.
     */
    private Thread worker;

    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        // 无头渲染器：初始化失败就退化为纯 HTTP 抓取
        try {
            renderer = new WebViewRenderer(getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "renderer unavailable, fallback to http only", t);
            renderer = null;
        }

        // ACTION_CANCEL → 请求引擎取消
        IntentFilter cancelFilter = new IntentFilter(ACTION_CANCEL);
        // On Android 13 and later the not-exported flag keeps other apps' broadcasts from reaching
        // the receiver; older versions register without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, cancelFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, cancelFilter);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action starts nothing.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        // The cancel button sends ACTION_CANCEL with startService: hand it to the cancel receiver.
        if (ACTION_CANCEL.equals(action)) cancelReceiver.onReceive(this, intent);

        if (ACTION_SCAN.equals(action)) {
            // URL and cookie stay in fields so a later download in this same service instance can
            // reuse them.
            currentUrl    = intent.getStringExtra("url");
            currentCookie = intent.getStringExtra("cookie");
            // Progress 0 makes buildNotification show an indeterminate bar.
            startForeground(1, buildNotification("正在执行页面脚本并分析资源…", 0));
            run(this::runScan);
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // Folder names map to ResourceType by folder; unknown names are dropped and duplicates
            // collapse, while a null list yields an empty set.
            ArrayList<String> sel = intent.getStringArrayListExtra("selected");
            Set<ResourceType> want = new LinkedHashSet<>();
            if (sel != null) for (String f : sel) {
                for (ResourceType t : ResourceType.values()) {
                    if (t.folder.equals(f)) { want.add(t); break; }
                }
            }
            // 下载模式：normal | local | ai（默认 normal）
            String modeStr = intent.getStringExtra("mode");
            // A missing or unknown mode stays NORMAL; matching ignores case, so "AI" selects
            // AI_TUNE.
            CloneMode mode = CloneMode.NORMAL;
            if (modeStr != null) {
                for (CloneMode m : CloneMode.values()) {
                    if (m.label.equalsIgnoreCase(modeStr)) { mode = m; break; }
                }
            }
            // AI 配置：intent 里带了 base/key/model 就覆盖到 AiConfig 并保存
            AiConfig aiCfg = AiConfig.load(getApplicationContext());
            String aiB = intent.getStringExtra("ai_base");
            String aiK = intent.getStringExtra("ai_key");
            String aiM = intent.getStringExtra("ai_model");
            if (aiB != null) aiCfg.baseUrl = aiB;
            if (aiK != null) aiCfg.apiKey  = aiK;
            if (aiM != null) aiCfg.model   = aiM;
            // Saves only when at least one field was present; an empty string still counts as
            // present and overwrites the stored value.
            if (aiB != null || aiK != null || aiM != null) aiCfg.save(getApplicationContext());
            startForeground(1, buildNotification("正在克隆…", 0));
            final CloneMode finalMode = mode;
            run(() -> {
                try {
                    // The engine is null when this service instance did not run the scan, for
                    // example after stopSelf destroyed the scanning instance.
                    if (engine == null) {
                        // 优先从 scan 阶段落盘的状态恢复引擎，恢复不了再新建
                        ProgressListener listener = progressShim();
                        File stateFile = new File(new File(getExternalFilesDir(null), "state"), "scan_state.bin");
                        if (currentUrl == null) currentUrl = intent.getStringExtra("url");
                        if (currentCookie == null) currentCookie = intent.getStringExtra("cookie");
                        // A null result from restore falls through to a freshly built engine
                        // below.
                        engine = CloneEngine.restore(stateFile, currentUrl, listener, renderer, currentCookie);
                        if (engine == null) {
                            engine = new CloneEngine(currentUrl, listener, renderer, currentCookie);
                        }
                    }
                    File destRoot = new File(getExternalFilesDir(null), "clones");
                    destRoot.mkdirs();
                    // A millisecond suffix keeps each export in its own folder, e.g. site_<millis>
                    // when siteName is null.
                    File site = new File(destRoot, (engine.siteName == null ? "site" : engine.siteName) + "_" + System.currentTimeMillis());
                    File zip = engine.exportZip(site, want);
                    // ===== 下载模式后处理（在 zip 打包后执行，对站点目录进行处理） =====
                    String extraNote = "";
                    // Post-processing edits the site folder, then rezips it over the same zip
                    // path, so BR_DONE points at the processed archive.
                    if (finalMode == CloneMode.LOCAL_SMART) {
                        emitPhase("本地智慧优化中…");
                        LocalFixer.Result r = LocalFixer.fixLocalSite(site, new CloneEventForwarder(this));
                        extraNote = r.toSummary();
                        ZipUtil.zip(site, zip); // 站点目录已修改，重打包为 zip
                    } else if (finalMode == CloneMode.AI_TUNE) {
                        emitPhase("AI 调整中…");
                        AiTuner.Result ar = AiTuner.tuneSite(site, aiCfg, new CloneEventForwarder(this));
                        extraNote = "AI 调整：" + (ar.reply != null ? ar.reply : "完成")
                                + "（工具调用 " + ar.toolCalls + " 次）";
                        ZipUtil.zip(site, zip); // 站点目录已修改，重打包为 zip
                    }
                    updateNotification("克隆完成", 100);
                    // The name extra is built from siteName alone, independent of the zip file's
                    // actual path.
                    emit(new Intent(BR_DONE)
                            .putExtra("zip", zip.getAbsolutePath())
                            .putExtra("name", (engine.siteName == null ? "site" : engine.siteName) + ".zip")
                            .putExtra("failed", engine.failedCount)
                            .putExtra("post_note", extraNote)); // 模式后处理结果说明（空字符串=普通模式）
                } catch (Exception e) {
                    Log.e(TAG, "download failed", e);
                    // A null exception message falls back to a fixed failure text.
                    emit(new Intent(BR_ERROR).putExtra("message", e.getMessage() == null ? "克隆失败" : e.getMessage()));
                } finally {
                    // Runs on success and on failure, so the service stops after each download
                    // job.
                    stopSelf();
                }
            });
        }
        return START_NOT_STICKY;
    }

    private void runScan() {
        try {
            // 扫描阶段不上报进度
            engine = new CloneEngine(currentUrl, (current, total, msg) -> {}, renderer, currentCookie);
            lastScan = engine.scan();
            // 状态落盘：克隆前崩溃/杀进程可从此恢复
            File stateDir = new File(getExternalFilesDir(null), "state");
            stateDir.mkdirs();
            // A save failure is only logged; the scan still reports success, and a later restore
            // may then return nothing.
            try { engine.saveState(new File(stateDir, "scan_state.bin")); }
            catch (Exception e) { Log.w(TAG, "save state failed", e); }
            // Counts are flattened to "folder=count" strings; for example a type whose folder is
            // "css" with 12 items becomes "css=12".
            String[] arr = new String[lastScan.countByType.size()];
            int i = 0;
            for (Map.Entry<ResourceType, Integer> e : lastScan.countByType.entrySet()) {
                arr[i++] = e.getKey().folder + "=" + e.getValue();
            }
            Intent i2 = new Intent(BR_SCAN_OK)
                    .putExtra(EX_SITE, lastScan.siteName)
                    .putExtra(EX_COUNTS, arr);
            emit(i2);
        } catch (Exception e) {
            Log.e(TAG, "scan failed", e);
            emit(new Intent(BR_SCAN_ERR).putExtra("message", e.getMessage() == null ? "分析失败" : e.getMessage()));
        } finally {
            stopSelf();
        }
    }

    /** 下载进度（CloneEngine 回调）→ 广播 + 通知 */
    private ProgressListener progressShim() {
        return (current, total, msg) -> {
            // Multiplying as long avoids int overflow; a total of 0 reports 0, and 37 of 120 gives
            // 3700 / 120 = 30.
            int pct = total == 0 ? 0 : (int) (current * 100L / total);
            emit(new Intent(BR_PROGRESS)
                    .putExtra("percent", pct)
                    .putExtra("current", current)
                    .putExtra("total", total));
            updateNotification("正在克隆 " + current + "/" + total, pct);
        };
    }

    /**
     * 非百分比阶段消息（本地智慧优化/AI 调整）→ 广播 {@link #BR_PROGRESS}
     * percent = -1 表示"无百分比"
     */
    private void emitPhase(String msg) {
        // A progress of 100 is not 0, so the notification shows a full, determinate bar while the
        // phase message is displayed.
        emit(new Intent(BR_PROGRESS).putExtra("percent", -1).putExtra("message", msg));
        updateNotification(msg, 100);
    }

    /** 引擎进度（CloneEventForwarder）→ 广播 {@link #BR_PROGRESS} */
    public static void reportProgress(CloneService service, int percent, int current, String message) {
        // Unlike progressShim, this sends no total extra and leaves the notification unchanged.
        service.emit(new Intent(BR_PROGRESS).putExtra("percent", percent).putExtra("current", current)
                .putExtra("message", message));
    }

    /** 本地智慧优化的阶段消息 */
    public static void reportStatus(CloneService service, String message) {
        service.emitPhase(message);
    }

    /** AI 调整的轮次消息 */
    public static void reportPhase(CloneService service, int round, int max, String text) {
        // round and max are ignored; only the text is forwarded.
        service.emitPhase(text);
    }

    private void run(Runnable r) {
        // A request that arrives while a job is alive is dropped silently, though the foreground
        // notification was already posted.
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(r); worker.start();
    }

    private void emit(Intent i) {
        // Setting the package restricts delivery to this app's receivers.
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Before any engine exists, a cancel request has no effect.
            if (ACTION_CANCEL.equals(i.getAction()) && engine != null) engine.cancelled = true;
        }
    };

    @Override public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; that case is ignored.
        try { unregisterReceiver(cancelReceiver); } catch (Exception ignored) {}
        // 回收无头 WebView
        if (renderer != null) {
            try {
                // Only WebViewRenderer is ever assigned in onCreate; any exception during teardown
                // is swallowed.
                WebViewRenderer webRenderer = (WebViewRenderer) renderer;
                webRenderer.renderGeneration++;
                // destroyWebView is posted to the renderer's own handler rather than called on
                // this thread.
                webRenderer.handler.post(webRenderer::destroyWebView);
            } catch (Exception ignored) {}
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; low importance posts the notification without
            // sound.
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification(String text, int progress) {
        // Tapping the notification opens MainActivity; the immutable flag forbids senders from
        // altering the intent.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.notif_title))
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, progress == 0)
                .build();
    }

    private void updateNotification(String text, int progress) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 1, the id passed to startForeground, replaces the foreground notification in
        // place.
        if (nm != null) nm.notify(1, buildNotification(text, progress));
    }
}
