/*
 * Exercises MainActivity's main-screen behaviour while the tamper gate is up by calling its
 * fields, methods, broadcast receiver and the MainClickListener and CircleAnimationListener
 * classes directly. Broadcasts are fed to resultReceiver by hand and the main looper idled, so
 * scan results, progress updates and page changes land synchronously. RecyclerView rows only exist
 * after an explicit measure and layout, which the helpers perform before reading rows. The
 * remaining tests cover the mode segment, sharing and saving a ZIP written to the external files
 * directory, the clone-again reset, and the progress ring's clamping and drawn arc.
 */
package com.dorbenia.webcloner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.io.CircleAnimationListener;
import app.io.MainClickListener;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's jobs behind the tamper gate (JOBS.md 7-9, 11, 15-17), driven through the
 * activity's public receiver, fields and methods and the app/io listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Fresh activity per test, built in setUp.
     */
    private MainActivity a;

    @Before
    public void setUp() {
        // setup() runs create, start and resume; the following idle flushes what they posted.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Every test runs with the tamper gate shown, so parts of onCreate beyond the gate never
        // ran and some tests patch them in.
        assertEquals(View.VISIBLE, a.tamperGate.getVisibility());
    }

    private void receive(Intent i) {
        // Calls the receiver directly instead of sending a broadcast, so delivery is immediate and
        // needs no registration.
        a.resultReceiver.onReceive(a, i);
        ShadowLooper.idleMainLooper();
    }

    private void layoutRecycler() {
        // Children are only created and bound during layout, so the recycler is measured at an
        // exact 1080 by 1920 and laid out before child views are counted.
        a.recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        a.recycler.layout(0, 0, 1080, 1920);
    }

    private void assertRows(String[] labels, String[] counts, boolean checked) {
        // Every row must fit on screen for the child count to equal the row count.
        assertEquals(labels.length, a.recycler.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            View row = a.recycler.getChildAt(i);
            CheckBox cb = row.findViewById(R.id.check);
            assertEquals(labels[i], cb.getText().toString());
            assertEquals(counts[i], ((TextView) row.findViewById(R.id.count)).getText().toString());
            assertEquals(checked, cb.isChecked());
            assertEquals(checked, a.resourceAdapter.rows.get(i).checked);
            // Checked rows are drawn fully opaque and unchecked ones at half alpha.
            assertEquals(checked ? 1f : 0.5f, row.getAlpha(), 0.001f);
        }
    }

    /** Jobs 7 (activity side) and 8: SCAN_OK fills the resource page; select none / all. */
    @Test
    public void scanOkShowsRowsPerTypeAndSelectAllNoneRedraws() {
        // An empty result keeps the input page and says nothing was found.
        receive(new Intent(CloneService.BR_SCAN_OK).putExtra("counts", new String[0]));
        // With zero counts the screen toasts the no-resource text, stays on the input page and
        // creates no adapter.
        assertEquals(a.getString(R.string.no_resource), ShadowToast.getTextOfLatestToast());
        assertEquals(a.pageInput, a.currentPage);
        assertNull(a.resourceAdapter);

        // Without a layout manager the recycler would lay out no rows.
        a.recycler.setLayoutManager(new LinearLayoutManager(a)); // as onCreate does past the gate
        // Each count string is type=count; the rows keep the given order, so css=2, js=1 and img=3
        // become the CSS, JS and IMAGE labels with 2, 1 and 3.
        receive(new Intent(CloneService.BR_SCAN_OK)
                .putExtra("counts", new String[] {"css=2", "js=1", "img=3"})
                .putExtra("site", "example.test"));
        assertEquals(a.pageResources, a.currentPage);
        assertEquals(View.VISIBLE, a.pageResources.getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.resourcesSubtitle)).getText().toString()
                .contains("example.test"));
        layoutRecycler();
        String[] labels = {ResourceType.CSS.label, ResourceType.JS.label, ResourceType.IMAGE.label};
        String[] counts = {"2", "1", "3"};
        assertRows(labels, counts, true);

        // After selectAll the adapter's rows are laid out again so the rebound checkboxes and
        // alpha can be read.
        a.resourceAdapter.selectAll(false);
        layoutRecycler();
        assertRows(labels, counts, false);
        a.resourceAdapter.selectAll(true);
        layoutRecycler();
        assertRows(labels, counts, true);
    }

    /** Job 11 (activity side): PROGRESS updates ring, percent and counts; -1 is indeterminate. */
    @Test
    public void progressBroadcastUpdatesRingAndTexts() {
        // Percent 40 with current 8 and total 20 sets the text to 40%, the detail to 8 / 20 and
        // the ring to 40.
        receive(new Intent("com.dorbenia.webcloner.br.PROGRESS")
                .putExtra("percent", 40).putExtra("current", 8).putExtra("total", 20));
        assertEquals("40%", a.percentText.getText().toString());
        assertEquals("8 / 20", a.progressDetail.getText().toString());
        assertEquals(40f, a.progressRing.getProgress(), 0.001f);

        // Percent -1 is indeterminate: the detail shows the message, the percent text a
        // placeholder, and the ring keeps its last value of 40.
        receive(new Intent("com.dorbenia.webcloner.br.PROGRESS")
                .putExtra("percent", -1).putExtra("message", "正在打包"));
        assertEquals("正在打包", a.progressDetail.getText().toString());
        assertEquals("···", a.percentText.getText().toString());
        assertEquals(40f, a.progressRing.getProgress(), 0.001f);
    }

    /** Job 9: SegmentControl selection by id and by tapping a label. */
    @Test
    public void modeSegmentSelectsByIdAndByLabelClick() {
        List<Integer> told = new ArrayList<>();
        // Records each id the group reports to show which selections notify.
        a.modeGroup.setOnCheckedChangeListener((g, id) -> told.add(id));
        a.modeGroup.check(R.id.rbModeLocal);
        assertEquals(R.id.rbModeLocal, a.modeGroup.getCheckedRadioButtonId());
        assertTrue("check() is documented as silent", told.isEmpty());

        // Tapping an unselected segment selects it and notifies once; tapping it again adds
        // nothing.
        assertTrue(a.modeGroup.findViewById(R.id.rbModeAi).performClick());
        assertEquals(R.id.rbModeAi, a.modeGroup.getCheckedRadioButtonId());
        assertEquals(List.of(R.id.rbModeAi), told);
        a.modeGroup.findViewById(R.id.rbModeAi).performClick(); // same segment: no change reported
        assertEquals(1, told.size());
    }

    /**
     * Writes a seven-byte file at clones/site.zip under the external files directory and points
     * zipPath and zipFileName at it, as a finished clone would.
     */
    private File zipFile() throws Exception {
        File f = new File(a.getExternalFilesDir(null), "clones/site.zip");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {'P', 'K', 3, 4, 1, 2, 3});
        a.zipPath = f.getAbsolutePath();
        a.zipFileName = f.getName();
        return f;
    }

    /** Job 15: share the ZIP through the FileProvider; a missing file is refused. */
    @Test
    public void shareSendsFileProviderUriOrRefusesMissingFile() throws Exception {
        ShadowActivity sa = shadowOf(a);
        // A path in the cache directory that was never written, so the share must refuse it.
        a.zipPath = new File(a.getCacheDir(), "gone.zip").getAbsolutePath();
        new MainClickListener(a, 0).onClick(a.shareButton);
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        assertNull(sa.getNextStartedActivity());

        zipFile();
        // An existing file is offered through a chooser wrapping ACTION_SEND with the zip MIME
        // type, a read grant and a content Uri from the app's FileProvider authority.
        new MainClickListener(a, 0).onClick(a.shareButton);
        Intent chooser = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dorbenia.webcloner.fileprovider", uri.getAuthority());
        assertEquals("/clones/site.zip", uri.getPath());
    }

    /** Job 16: save asks for a document, and the result copies the ZIP there. */
    @Test
    public void saveCreatesDocumentAndCopiesZip() throws Exception {
        File zip = zipFile();
        new MainClickListener(a, 1).onClick(a.saveButton);
        // Save starts a create-document request with code 3003, titled with the ZIP's file name.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.getAction());
        assertEquals(3003, req.requestCode);
        assertEquals("site.zip", req.intent.getStringExtra(Intent.EXTRA_TITLE));

        File dest = File.createTempFile("saved", ".zip", a.getCacheDir());
        Uri target = Uri.fromFile(dest);
        // Returning the same code with a file Uri makes the activity copy the ZIP there and toast;
        // the byte comparison proves the copy is complete.
        a.onActivityResult(3003, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(dest.toPath()));
    }

    /** Job 17: clone again clears the link and returns to the input page. */
    @Test
    public void againClearsUrlAndReturnsToInput() {
        a.urlEdit.setText("https://example.test/");
        a.showPage(a.pageDone);
        // One second of looper time lets the page transition finish before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        new MainClickListener(a, 2).onClick(a.againButton);
        // Again the looper runs one second so the switch back completes before the field and
        // visibility checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", a.urlEdit.getText().toString());
        assertEquals(a.pageInput, a.currentPage);
        assertEquals(View.VISIBLE, a.pageInput.getVisibility());
        assertEquals(View.GONE, a.pageDone.getVisibility());
    }

    /** Sweep of the foreground arc (the one starting at 12 o'clock) drawn by onDraw, or null. */
    private static Float drawnSweep(CircleProgressView v) {
        // Array slot so the anonymous Canvas can store the sweep it sees.
        Float[] sweep = {null};
        v.onDraw(new Canvas() {
            // Circles are ignored; only arcs starting at -90 degrees count as the foreground, so
            // null means no foreground arc was drawn, as at zero progress.
            @Override public void drawCircle(float cx, float cy, float r, Paint p) {}
            @Override public void drawArc(RectF o, float start, float sw, boolean c, Paint p) {
                if (start == -90f) sweep[0] = sw;
            }
        });
        return sweep[0];
    }

    /** Progress ring: clamping, its own animation, and CircleAnimationListener frames. */
    @Test
    public void ringClampsAndDrawsAnimatedFrames() {
        CircleProgressView ring = a.progressRing;
        assertNull(drawnSweep(ring));
        // 150 is clamped to 100 at once; after one second of animation the arc sweeps 100/100 ×
        // 360 = 360 degrees.
        ring.setProgressSmooth(150);
        assertEquals(100f, ring.getProgress(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(360f, drawnSweep(ring), 0.01f);
        // Negative input clamps to 0.
        ring.setProgressSmooth(-5);
        assertEquals(0f, ring.getProgress(), 0.001f);

        ValueAnimator va = ValueAnimator.ofFloat(0f, 60f);
        // The listener passes each animated value to the ring, so the arc follows the animator
        // instead of the ring's own animation.
        va.addUpdateListener(new CircleAnimationListener(ring, 0));
        // Jumping to the full duration gives the end value 60, drawn as 60/100 × 360 = 216 degrees
        // without running the looper.
        va.setCurrentPlayTime(va.getDuration());
        assertEquals(216f, drawnSweep(ring), 0.01f);
        va.setCurrentFraction(0.5f); // eased midpoint: 30 of 100
        // 30/100 × 360 = 108 degrees.
        assertEquals(108f, drawnSweep(ring), 0.01f);
    }
}
