/*
 * Creates and resumes MainActivity with a licence MockWebServer listening, and checks that the
 * tamper gate is the only visible layer: its description shows, the licence gate stays hidden, no
 * AuthClient exists, and the server saw no request.
 */
package com.dorbenia.webcloner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host: MainActivity created and resumed. Without the native strsec library
 * SecurityGuard is not ready, so the tamper gate shows and no licence request leaves the app.
 * Run alone with: mvn test -Dtest=LaunchTest
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTamperGateAndSendsNoRequest() throws Exception {
        // Try-with-resources closes the server even when an assert fails.
        try (MockWebServer licence = TestServers.licenceServer()) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            // Runs work posted during setup so the visibility checks see the final state.
            ShadowLooper.idleMainLooper();

            System.out.println("MainActivity resumed; shows: " + visibleLayer(a));
            assertTrue(a.tampered);
            assertEquals(View.VISIBLE, a.tamperGate.getVisibility());
            assertEquals(a.getString(R.string.tamper_desc),
                    ((TextView) a.findViewById(R.id.tamperDesc)).getText().toString());
            assertEquals(View.GONE, a.authGate.getVisibility());
            assertNull(a.authClient);
            assertEquals(0, licence.getRequestCount());
            // Takes the activity through pause, stop and destroy while the server is still open,
            // so any late request would still reach it.
            c.pause().stop().destroy();
        }
    }

    /**
     * Checks layers from the top down: tamper, update, licence. It returns the first visible one,
     * falling back to the current page's resource entry name, so a visible tamper gate masks
     * everything beneath it.
     */
    static String visibleLayer(MainActivity a) {
        if (a.tamperGate.getVisibility() == View.VISIBLE) return "tamper gate";
        if (a.updateGate.getVisibility() == View.VISIBLE) return "update gate";
        if (a.authGate.getVisibility() == View.VISIBLE) return "licence gate";
        return "page " + a.getResources().getResourceEntryName(a.currentPage.getId());
    }
}
