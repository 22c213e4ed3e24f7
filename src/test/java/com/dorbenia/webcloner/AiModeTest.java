package com.dorbenia.webcloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import app.io.AiConfigSaveListener;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 10 and 14: AI tune mode through CloneService as MainActivity sends it, with MockWebServer
 * standing for an OpenAI-style model and a second one serving a one-page site. Each download
 * scans first and waits out the renderer's 7 s (Robolectric's WebView never finishes a page).
 */
@RunWith(RobolectricTestRunner.class)
public class AiModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private final MockWebServer site = new MockWebServer();
    private final MockWebServer model = new MockWebServer();
    private String url, base;

    private final BroadcastReceiver catcher = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { got.add(i); }
    };

    @Before public void setUp() throws Exception {
        site.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>Hello site</p></body></html>"));
        site.start(InetAddress.getByName("127.0.0.1"), 0);
        model.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "http://127.0.0.1:" + site.getPort() + "/";
        base = "http://127.0.0.1:" + model.getPort() + "/v1/";
        IntentFilter f = new IntentFilter();
        f.addAction(CloneService.BR_PROGRESS);
        f.addAction(CloneService.BR_DONE);
        f.addAction(CloneService.BR_ERROR);
        app.registerReceiver(catcher, f, Context.RECEIVER_NOT_EXPORTED);
    }

    @After public void tearDown() throws Exception {
        site.shutdown();
        model.shutdown();
    }

    /** A chat completion reply; call, when set, is one tool call {name, json arguments}. */
    private static MockResponse reply(String content, String... call) throws Exception {
        JSONObject msg = new JSONObject().put("role", "assistant")
                .put("content", content == null ? JSONObject.NULL : content);
        if (call.length > 0) {
            msg.put("tool_calls", new JSONArray().put(new JSONObject().put("id", "call_1")
                    .put("type", "function").put("function",
                            new JSONObject().put("name", call[0]).put("arguments", call[1]))));
        }
        JSONObject root = new JSONObject().put("choices", new JSONArray()
                .put(new JSONObject().put("index", 0).put("message", msg)));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(root.toString());
    }

    /** DOWNLOAD as MainActivity.startDownload sends it in AI mode; ai = {base, key, model} or none. */
    private Intent download(String... ai) {
        Intent d = new Intent(app, CloneService.class).setAction(CloneService.ACTION_DOWNLOAD)
                .putStringArrayListExtra("selected", new ArrayList<>(Arrays.asList("html", "css")))
                .putExtra("cookie", "").putExtra("url", url).putExtra("mode", "ai");
        if (ai.length == 3) d.putExtra("ai_base", ai[0]).putExtra("ai_key", ai[1]).putExtra("ai_model", ai[2]);
        return d;
    }

    /** Starts the service and runs main-looper work until DONE or ERROR arrives (40 s at most). */
    private Intent run(Intent i) throws InterruptedException {
        Robolectric.buildService(CloneService.class, i).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Intent r : got) {
                if (CloneService.BR_DONE.equals(r.getAction()) || CloneService.BR_ERROR.equals(r.getAction())) return r;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no DONE/ERROR broadcast");
    }

    private static String zipEntry(String zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(name + " in zip", z.getEntry(name));
            return new String(z.getInputStream(z.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void aiDownloadRunsToolLoopAndRezips() throws Exception {
        model.enqueue(reply(null, "replace_in_file",
                new JSONObject().put("path", "index.html").put("old_text", "Hello site")
                        .put("new_text", "Tuned by AI").toString()));
        model.enqueue(reply("修好了"));
        Intent done = run(download(base, "sk-test", "gpt-x"));

        assertEquals(done.getStringExtra("message"), CloneService.BR_DONE, done.getAction());
        assertEquals("AI 调整：修好了（工具调用 1 次）", done.getStringExtra("post_note"));
        String index = zipEntry(done.getStringExtra("zip"), "index.html");
        assertTrue(index, index.contains("Tuned by AI") && !index.contains("Hello site"));

        assertEquals(2, model.getRequestCount());
        RecordedRequest first = model.takeRequest();
        assertEquals("/v1/chat/completions", first.getPath());
        assertEquals("Bearer sk-test", first.getHeader("Authorization"));
        JSONObject body = new JSONObject(first.getBody().readUtf8());
        assertEquals("gpt-x", body.getString("model"));
        JSONArray tools = body.getJSONArray("tools");
        assertEquals(10, tools.length());
        assertTrue(tools.toString().contains("\"replace_in_file\""));
        assertTrue(body.getJSONArray("messages").getJSONObject(1).getString("content").contains("index.html"));
        // The second round carries the assistant's call and the tool's answer tied to its id.
        JSONArray msgs = new JSONObject(model.takeRequest().getBody().readUtf8()).getJSONArray("messages");
        JSONObject tool = msgs.getJSONObject(msgs.length() - 1);
        assertEquals("tool", tool.getString("role"));
        assertEquals("call_1", tool.getString("tool_call_id"));
        // The config sent with the intent is kept for later downloads.
        assertEquals("sk-test", AiConfig.load(app).apiKey);

        // A sandbox root given with a dot segment still holds its own files.
        File dir = new File(app.getFilesDir(), "site");
        assertEquals(new File(dir, "index.html").getAbsoluteFile(), new FileTools(new File(dir, ".")).resolveFile("index.html"));
    }

    @Test public void incompleteSettingsFailBeforeAnyRequest() throws Exception {
        Intent err = run(download("", "", ""));
        assertEquals(CloneService.BR_ERROR, err.getAction());
        assertEquals("AI 配置不完整：请填写 API 地址、密钥和模型", err.getStringExtra("message"));
        assertEquals(0, model.getRequestCount());
    }

    @Test public void dialogSavesSettingsThatTheServiceUses() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        a.showAiConfigDialog(null);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        ((EditText) dlg.findViewById(R.id.dlgAiBase)).setText("  " + base + " ");
        ((EditText) dlg.findViewById(R.id.dlgAiKey)).setText("sk-dialog");
        ((EditText) dlg.findViewById(R.id.dlgAiModel)).setText("m-dialog ");
        dlg.findViewById(R.id.dlgAiSave).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!dlg.isShowing());
        AiConfig c = AiConfig.load(app);
        assertEquals(base, c.baseUrl);
        assertEquals("sk-dialog", c.apiKey);
        assertEquals("m-dialog", c.model);

        model.enqueue(reply("无需修改"));
        Intent done = run(download());
        assertEquals(done.getStringExtra("message"), CloneService.BR_DONE, done.getAction());
        assertEquals("AI 调整：无需修改（工具调用 0 次）", done.getStringExtra("post_note"));
        RecordedRequest r = model.takeRequest();
        assertEquals("Bearer sk-dialog", r.getHeader("Authorization"));
        assertEquals("m-dialog", new JSONObject(r.getBody().readUtf8()).getString("model"));

        // AiConfigSaveListener, given the key, model and endpoint fields, stores each in its place.
        a.showAiConfigDialog(null);
        Dialog d2 = ShadowDialog.getLatestDialog();
        TextInputEditText endpoint = d2.findViewById(R.id.dlgAiBase), key = d2.findViewById(R.id.dlgAiKey),
                modelName = d2.findViewById(R.id.dlgAiModel);
        endpoint.setText(base + "x");
        key.setText("sk-listener");
        modelName.setText("m-listener");
        new AiConfigSaveListener(a, key, modelName, endpoint, d2, null).onClick(null);
        c = AiConfig.load(app);
        assertEquals(Arrays.asList(base + "x", "sk-listener", "m-listener"), Arrays.asList(c.baseUrl, c.apiKey, c.model));
    }

    @Test public void modelServerErrorIsRetriedThenReported() throws Exception {
        for (int i = 0; i < 4; i++) model.enqueue(new MockResponse().setResponseCode(500).setBody("boom"));
        Intent err = run(download(base, "sk-test", "gpt-x"));
        assertEquals(CloneService.BR_ERROR, err.getAction());
        assertTrue(err.getStringExtra("message"), err.getStringExtra("message").startsWith("AI 请求失败：HTTP 500"));
        assertEquals(3, model.getRequestCount());
        // Each retry is announced through AiStatusForwarder as a phase message.
        boolean retryShown = false;
        for (Intent p : got) retryShown |= "AI 请求失败，重试 2/3…".equals(p.getStringExtra("message"));
        assertTrue(retryShown);
    }
}
