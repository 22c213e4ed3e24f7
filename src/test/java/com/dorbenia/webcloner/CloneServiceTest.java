package com.dorbenia.webcloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.io.CloneEventForwarder;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 7, 11, 12 and 13 through CloneService's intents as MainActivity sends them, on a small
 * site served by MockWebServer. Each scan waits out the renderer's 7 s (Robolectric's WebView
 * never finishes a page), then falls back to plain HTTP as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneServiceTest {
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private final MockWebServer site = new MockWebServer();
    private volatile long slowMs;
    private String root, url;

    private final BroadcastReceiver catcher = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };

    @Before public void setUp() throws Exception {
        site.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                hits.add(p);
                switch (p) {
                    case "/": return page("<html><head><link rel=\"stylesheet\" href=\"/style.css\">"
                            + "<script src=\"/app.js\"></script></head><body><img src=\"/logo.png\">"
                            + "<img src=\"/gone.png\"><a href=\"" + root + "/logo.png\">logo</a></body></html>");
                    case "/style.css": return new MockResponse().setBody("body{color:red}");
                    case "/app.js": return new MockResponse().setBody("var x=1;");
                    case "/logo.png": return new MockResponse().setBody("PNG")
                            .setBodyDelay(slowMs, TimeUnit.MILLISECONDS);
                    case "/rules": return page("<style>@font-face{font-family:f;src:url(fonts/f.woff2)}</style>"
                            + "<img src=\"data:image/png;base64,iVBORw0KGgo=\" srcset=\"a.png 1x, b.png 2x\">"
                            + "<video src=\"clip.mp4\"></video><iframe src=\"/frame\"></iframe>");
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        site.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "http://127.0.0.1:" + site.getPort() + "/";
        root = url.substring(0, url.length() - 1);
        IntentFilter f = new IntentFilter();
        for (String a : new String[]{CloneService.BR_SCAN_OK, CloneService.BR_SCAN_ERR,
                CloneService.BR_PROGRESS, CloneService.BR_DONE, CloneService.BR_ERROR}) f.addAction(a);
        app.registerReceiver(catcher, f, Context.RECEIVER_NOT_EXPORTED);
    }

    @After public void tearDown() throws Exception { site.shutdown(); }

    private static MockResponse page(String html) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html);
    }

    /** As MainActivity's scan button sends it. */
    private Intent scan(String link) {
        return new Intent(app, CloneService.class).setAction(CloneService.ACTION_SCAN)
                .putExtra(CloneService.EXTRA_URL, link).putExtra(CloneService.EXTRA_COOKIE, "");
    }

    /** As MainActivity.startDownload sends it for a non-AI mode. */
    private Intent download(String mode, String... folders) {
        return new Intent(app, CloneService.class).setAction("com.dorbenia.webcloner.action.DOWNLOAD")
                .putStringArrayListExtra("selected", new ArrayList<>(Arrays.asList(folders)))
                .putExtra("cookie", "").putExtra("url", url).putExtra("mode", mode)
                .putExtra("ai_base", "").putExtra("ai_key", "").putExtra("ai_model", "");
    }

    private ServiceController<CloneService> start(Intent i) {
        return Robolectric.buildService(CloneService.class, i).create().startCommand(0, 1);
    }

    /** Runs main-looper work until a broadcast with one of the actions arrives (20 s at most). */
    private Intent await(String... actions) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Intent i : got) if (Arrays.asList(actions).contains(i.getAction())) { got.remove(i); return i; }
            Thread.sleep(20);
        }
        throw new AssertionError("no broadcast " + Arrays.toString(actions) + ", got " + got);
    }

    private void awaitHit(String path, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (hits.stream().filter(path::equals).count() < n) {
            assertTrue("no request " + path, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Scan the site, then let the service go as stopSelf would. */
    private void scanSite() throws InterruptedException {
        ServiceController<CloneService> s = start(scan(url));
        assertEquals(CloneService.BR_SCAN_OK, await(CloneService.BR_SCAN_OK, CloneService.BR_SCAN_ERR).getAction());
        s.destroy();
    }

    private static String unzip(String zip, Set<String> names) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
            return new String(z.getInputStream(z.getEntry("index.html")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void job7_scanCountsTypesAndRefusesBadUrls() throws Exception {
        start(scan(url));
        Intent ok = await(CloneService.BR_SCAN_OK, CloneService.BR_SCAN_ERR);
        assertEquals(CloneService.BR_SCAN_OK, ok.getAction());
        assertEquals("127.0.0.1_" + site.getPort(), ok.getStringExtra("site"));
        assertEquals(Arrays.asList("css=1", "js=1", "img=2"), Arrays.asList(ok.getStringArrayExtra("counts")));

        start(scan("ftp://127.0.0.1/x"));
        assertEquals(CloneService.BR_SCAN_ERR, await(CloneService.BR_SCAN_OK, CloneService.BR_SCAN_ERR).getAction());
        site.shutdown(); // nothing listens there any more
        start(scan(url));
        Intent err = await(CloneService.BR_SCAN_OK, CloneService.BR_SCAN_ERR);
        assertEquals(CloneService.BR_SCAN_ERR, err.getAction());
        assertNotNull(err.getStringExtra("message"));
        // The renderer's fallback unquoting of a script result decodes each escape once.
        assertEquals("<p>a\\nb</p>", WebViewRenderer.unquoteJs("\"\\u003Cp>a\\\\nb\\u003C/p>\""));
    }

    @Test public void job11_downloadZipsSelectionAndDonePageShows() throws Exception {
        scanSite();
        start(download("normal", "css", "js", "img"));
        Intent p = await(CloneService.BR_PROGRESS);
        assertTrue(p.getIntExtra("total", 0) > 0);
        Intent done = await(CloneService.BR_DONE, CloneService.BR_ERROR);
        assertEquals(CloneService.BR_DONE, done.getAction());
        assertEquals(1, done.getIntExtra("failed", -1));
        assertEquals("", done.getStringExtra("post_note"));
        Set<String> names = new TreeSet<>();
        unzip(done.getStringExtra("zip"), names);
        assertEquals(new TreeSet<>(Arrays.asList("index.html", "css/style.css", "js/app.js",
                "img/logo.png", "webclone_manifest.json")), names);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.resultReceiver.onReceive(a, done);
        ShadowLooper.idleMainLooper();
        assertEquals(a.pageDone, a.currentPage);
        assertEquals(done.getStringExtra("name"), a.zipName.getText().toString());
        assertTrue(a.zipInfo.getText().toString(), a.zipInfo.getText().toString().contains("1 个资源未能下载"));
    }

    @Test public void job12_cancelStopsSlowDownload() throws Exception {
        scanSite();
        slowMs = 1500;
        // 1) the ACTION_CANCEL broadcast the service registers a receiver for
        start(download("normal", "css", "js", "img"));
        awaitHit("/logo.png", 1);
        app.sendBroadcast(new Intent(CloneService.ACTION_CANCEL).setPackage(app.getPackageName()));
        Intent e = await(CloneService.BR_DONE, CloneService.BR_ERROR);
        assertEquals(CloneService.BR_ERROR, e.getAction());
        assertEquals("克隆已取消", e.getStringExtra("message"));
        // 2) the cancel button's startService(ACTION_CANCEL), delivered to onStartCommand
        CloneService svc = start(download("normal", "css", "js", "img")).get();
        awaitHit("/logo.png", 2);
        svc.onStartCommand(new Intent(app, CloneService.class).setAction(CloneService.ACTION_CANCEL), 0, 2);
        assertEquals(CloneService.BR_ERROR, await(CloneService.BR_DONE, CloneService.BR_ERROR).getAction());
        assertFalse(hits.contains("/gone.png"));
    }

    @Test public void job13_localModeRewritesCopyOffline() throws Exception {
        scanSite();
        start(download("local", "css", "js", "img"));
        Intent done = await(CloneService.BR_DONE, CloneService.BR_ERROR);
        assertEquals(CloneService.BR_DONE, done.getAction());
        assertTrue(done.getStringExtra("post_note"), done.getStringExtra("post_note").startsWith("本地智慧"));
        assertEquals(1, done.getIntExtra("failed", -1));
        Set<String> names = new TreeSet<>();
        String index = unzip(done.getStringExtra("zip"), names);
        assertTrue(names.toString(), names.contains("_webclone/wc-shim.js") && names.contains("img/logo.png"));
        assertFalse(index, index.contains(root + "/logo.png"));
        assertTrue(index, index.contains("href=\"img/logo.png\""));

        // Against the copy's own manifest, a lone "/" in a script and a data URI in srcset stay as
        // they are; only the site's URLs are rewritten.
        File dir = new File(app.getFilesDir(), "copy");
        dir.mkdirs();
        try (ZipFile z = new ZipFile(done.getStringExtra("zip"))) {
            java.nio.file.Files.copy(z.getInputStream(z.getEntry("webclone_manifest.json")),
                    new File(dir, "webclone_manifest.json").toPath());
        }
        String fixed = LocalFixer.fixHtml("<html><head><meta charset=\"utf-8\"><script>var sep='/';</script></head>"
                + "<body><img srcset=\"data:image/png;base64,iVBORw0KGgo= 1x, /logo.png 2x\"></body></html>",
                UrlMatcher.load(dir), new LocalFixer.Result(), false, "about.html", url + "about.html");
        assertTrue(fixed, fixed.contains("var sep='/';"));
        assertTrue(fixed, fixed.contains("srcset=\"data:image/png;base64,iVBORw0KGgo= 1x, img/logo.png 2x\""));
    }

    @Test public void issue4_forwarderProgressReachesReceivers() throws Exception {
        CloneService svc = Robolectric.buildService(CloneService.class).create().get();
        new CloneEventForwarder(svc).onProgress(40, 8, "已下载 a.css");
        Intent p = await(CloneService.BR_PROGRESS);
        assertEquals(40, p.getIntExtra("percent", 0));
        assertEquals(8, p.getIntExtra("current", 0));
        assertEquals("已下载 a.css", p.getStringExtra("message"));
    }

    @Test public void rules_classingRestoreAndEncodedSpans() throws Exception {
        String rules = url + "rules";
        CloneEngine eng = new CloneEngine(rules, (c, t, m) -> {}, null, null);
        assertEquals("{HTML=1, IMAGE=2, FONT=1, MEDIA=1}", eng.scan().countByType.toString());

        File state = new File(app.getFilesDir(), "s.bin");
        eng.saveState(state);
        assertNotNull(CloneEngine.restore(state, rules, (c, t, m) -> {}, null, null));
        assertNull(CloneEngine.restore(state, url, (c, t, m) -> {}, null, null));
        assertNull(CloneEngine.restore(new File(app.getFilesDir(), "none.bin"), rules, (c, t, m) -> {}, null, null));

        String text = "go aHR0cHM6Ly9hLnRlc3QveC5qcw== or 2f696d672f612e706e67 or "
                + "https%3A%2F%2Fa.test%2Fb.css then download function something plain words";
        assertEquals("[https://a.test/x.js]", spans(text, CodecUtils.Encoding.BASE64, 8));
        assertEquals("[/img/a.png]", spans(text, CodecUtils.Encoding.HEX, 16));
        assertEquals("[https://a.test/b.css]", spans(text, CodecUtils.Encoding.URLENC, 3));
    }

    private static String spans(String text, CodecUtils.Encoding kind, int min) {
        List<CodecUtils.Span> out = new ArrayList<>();
        CodecUtils.findEncodedSpans(out, text, kind, min);
        List<String> v = new ArrayList<>();
        for (CodecUtils.Span s : out) v.add(s.decoded.value);
        return v.toString();
    }
}
