/*
 * Drives the licence, update and link-handling paths of MainActivity and AuthClient while the
 * tamper gate is up. It runs them against a MockWebServer whose dispatcher answers /update.json
 * from the updateJson field and refuses each /clonerapi.php post after recording its form body in
 * posts. Each test starts work on the activity's background executor, then calls drain so that the
 * work and the UI updates it posts have finished before the asserts. The asserts then read
 * recorded bodies, request counts, view visibility and texts, toasts and started activities.
 */
package com.dorbenia.webcloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.io.MainClickListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-6 behind the tamper gate, against a refusing licence server that also serves /update.json. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    /**
     * Message the dispatcher returns in msg for every licence post. Tests compare it against the
     * status text, the field error and AuthClient results to prove the server's words reach the
     * user unchanged.
     */
    static final String REFUSED = "授权服务器拒绝：本地替身服务器不签发授权";

    MockWebServer server;
    MainActivity a;
    /**
     * Volatile because the dispatcher reads it on the server's thread while tests assign it on the
     * test thread.
     */
    volatile String updateJson; // null: 404
    /**
     * Copy-on-write so the server thread can append while the test thread reads sizes and entries.
     */
    final List<String> posts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServers.licenceServer();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                // Routing is by exact path, so query strings or other paths fall through to the
                // final 404.
                if ("/update.json".equals(r.getPath()))
                    return updateJson == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(updateJson);
                if ("/clonerapi.php".equals(r.getPath())) {
                    posts.add(r.getBody().readUtf8());
                    // The body is concatenated straight into JSON, which works only because the
                    // message contains no quote or backslash.
                    return new MockResponse().setBody("{\"ok\":false,\"msg\":\"" + REFUSED + "\"}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.tampered); // the gate stays; everything below runs behind it
    }

    @After
    public void tearDown() throws Exception { server.close(); }

    /** Waits until the single background thread has run all queued work, then runs the posted UI work. */
    void drain() throws Exception {
        // The empty task finishes only after the tasks queued before it, and get blocks until
        // then. A stuck task fails the test with a timeout after 20 seconds instead of hanging.
        a.backgroundExecutor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Background work posts its results to the main looper, so the looper has to run before
        // views reflect them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void job2RefusedCheckGivesZeroSecondTrialThenExpiry() throws Exception {
        a.startBackgroundLoad();
        drain();
        // The first recorded post is the device check sent by startBackgroundLoad.
        assertTrue(posts.get(0).contains("action=check"));
        assertTrue(a.trialActive);
        assertEquals(0, a.trialSeconds);
        assertEquals(View.VISIBLE, a.trialBadge.getVisibility());
        assertEquals("试用剩余 1 分钟", a.trialBadge.getText().toString());
        assertEquals(View.GONE, a.authCodeLayout.getVisibility());

        // Advancing main-looper time by one second lets the zero-second trial tick to expiry,
        // after which the badge hides and the code entry with the activate button appears.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.trialBadge.getVisibility());
        assertEquals(View.VISIBLE, a.authCodeLayout.getVisibility());
        assertEquals(View.VISIBLE, a.authActivateButton.getVisibility());
        assertEquals(View.GONE, a.authRetryButton.getVisibility());
        assertEquals(a.getString(R.string.auth_expired), a.authStatus.getText().toString());
        assertTrue(a.trialSeconds <= 0);
    }

    @Test
    public void authClientRefusesFailedMissingAndForgedAnswers() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AuthClient c = new AuthClient(ctx);
        // With the default dispatcher the refusal passes through: ok is false and msg carries the
        // server's text.
        AuthClient.CheckResult r = c.verifyDevice("dev");
        assertFalse(r.ok);
        assertEquals(REFUSED, r.msg);
        assertFalse(c.activate("dev", "CODE").ok);

        // Replaces routing so a check gets an ok:true answer with a token while any other post has
        // its connection dropped.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest q) {
                return q.getBody().readUtf8().contains("action=check")
                        ? new MockResponse().setBody("{\"ok\":true,\"token\":\"x\",\"status\":\"active\"}")
                        : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
            }
        });
        r = c.verifyDevice("dev");
        assertFalse(r.ok);
        assertFalse(r.trialActive);
        // The ok:true answer is still rejected: the result is not ok, starts no trial and carries
        // a fixed failure message rather than any server text.
        assertEquals("响应校验失败", r.msg);
        assertFalse(c.activate("dev", "CODE").ok);

        // After close, connections fail, neither call succeeds and nothing is cached as activated.
        server.close();
        assertFalse(c.verifyDevice("dev").ok);
        assertFalse(c.activate("dev", "CODE").ok);
        assertFalse(c.cachedActivated());
    }

    @Test
    public void job3ActivateRefusesEmptyCodeAndShowsServerRefusal() throws Exception {
        a.authClient = new AuthClient(a); // as onCreate does past the gate
        a.deviceId = DeviceId.computeDeviceId(a);
        MainClickListener l = new MainClickListener(a, 4);
        // With the code field empty the click sets the hint as the field error and sends no
        // request, which the zero request count confirms.
        l.onClick(a.authActivateButton);
        drain();
        assertEquals(a.getString(R.string.auth_input_hint), String.valueOf(a.authCodeLayout.getError()));
        assertEquals(0, server.getRequestCount());

        // Surrounding spaces are included on purpose: the asserted body holds code=CODE-1, so the
        // code is trimmed before posting.
        a.authCodeEdit.setText("  CODE-1 ");
        l.onClick(a.authActivateButton);
        drain();
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).contains("action=activate"));
        assertTrue(posts.get(0).contains("code=CODE-1"));
        assertEquals(REFUSED, String.valueOf(a.authCodeLayout.getError()));
        assertEquals(REFUSED, a.authStatus.getText().toString());
        // After the refusal, loading is cleared and the activate button re-enabled so the user can
        // try again.
        assertFalse(a.loading);
        assertTrue(a.authActivateButton.isEnabled());
    }

    @Test
    public void job4GetIdDeepLinkClaimsAndToastsRefusal() throws Exception {
        // The custom-scheme getid link triggers a claim post; the refusal ends in a toast, and no
        // activity is started.
        a.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("strcloner://getid")));
        drain();
        assertEquals(1, posts.size());
        assertTrue(posts.get(0).contains("action=claim"));
        assertEquals("获取领码凭证失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(a.getApplication()).getNextStartedActivity());
    }

    @Test
    public void job5NewerUpdateShowsGateAndOpensDownload() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/app.apk";
        // A versionCode equal to the build's own, say N against N, is not newer, so the update
        // gate stays hidden.
        updateJson = "{\"versionCode\":" + BuildConfig.VERSION_CODE + ",\"versionName\":\"same\",\"downloadUrl\":\"" + url + "\"}";
        a.startBackgroundLoad();
        drain();
        assertEquals(View.GONE, a.updateGate.getVisibility());
        assertFalse(a.updateRequired);

        // N+1 is newer, so the gate shows with the version name. The dispatcher reads updateJson
        // per request, which makes reassigning it between loads enough.
        updateJson = "{\"versionCode\":" + (BuildConfig.VERSION_CODE + 1)
                + ",\"versionName\":\"9.9\",\"notes\":\"n\",\"downloadUrl\":\"" + url + "\"}";
        a.startBackgroundLoad();
        drain();
        assertEquals(View.VISIBLE, a.updateGate.getVisibility());
        assertTrue(a.updateRequired);
        assertEquals(a.getString(R.string.auth_update_version, "9.9"), a.updateVersion.getText().toString());

        // The update button opens the JSON's downloadUrl with an ACTION_VIEW intent.
        a.updateButton.performClick();
        Intent started = Shadows.shadowOf(a.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void job6ViewIntentFillsUrlField() {
        // An http VIEW intent only fills the URL field; the zero request count shows nothing was
        // fetched.
        a.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/page")));
        assertEquals("http://127.0.0.1/page", a.urlEdit.getText().toString());
        assertEquals(0, server.getRequestCount());
    }
}
