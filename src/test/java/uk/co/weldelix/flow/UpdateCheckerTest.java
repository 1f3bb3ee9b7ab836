/*
 * Runs the app against a local HTTP server that serves a version manifest, then checks the update
 * prompt shown on resume: its text, the install intent, how dismissal is remembered, and how often
 * the manifest is fetched. status and versionCode are volatile because the server's handler thread
 * reads them while the test thread changes them between resumes. resumeAfter rewinds the stored
 * last-check time and resumes the app, returning any dialog that appears.
 */
package uk.co.weldelix.flow;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /**
     * Counts every served request, failed ones included, because it is incremented after each
     * response regardless of status.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * The test reads and rewinds the last-check time, stored under "checked_at", through this
     * preference file.
     */
    private final SharedPreferences prefs =
        RuntimeEnvironment.getApplication().getSharedPreferences("nexusflow_update", 0);
    private volatile int status = 200;
    private volatile int versionCode = 2;
    private HttpServer server;
    private ActivityController<MainActivity> app;

    @Before
    public void serveManifest() throws Exception {
        // A fresh server is created before each test and stopped after it, so counts and settings
        // never carry over between tests.
        server = HttpServer.create(new InetSocketAddress("localhost", 8787), 0);
        server.createContext("/version.json", exchange -> {
            // The versionName is built from versionCode, so versionCode 2 serves "1.2", which
            // matches the expected prompt "Version 1.2 is ready to install."
            byte[] body = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"1." + versionCode
                + "\",\"notes\":\"Faster sync.\",\"apkUrl\":\"http://localhost/flow.apk\"}").getBytes();
            // A 500 status sends the same body, so only the status marks the failure.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            fetches.incrementAndGet();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Resumes the app hours after its last check and returns the prompt that it shows, if any. */
    private AlertDialog resumeAfter(int hours) throws Exception {
        // The latest dialog is remembered first, so only a dialog shown after this resume counts
        // as the prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        // The clock is the real one, so the last check is moved back instead.
        if (hours > 0) prefs.edit().putLong("checked_at", prefs.getLong("checked_at", 0L) - hours * 3_600_000L).commit();
        // The first call starts the app, and its first resume runs a check. Later calls pause and
        // resume the same activity.
        app = app == null ? Host.start() : app.pause().resume();
        Host.await(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog() != before ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void promptsForANewerVersion() throws Exception {
        AlertDialog dialog = resumeAfter(0);
        assertEquals("Version 1.2 is ready to install.\n\nFaster sync.",
            dialog.<TextView>findViewById(android.R.id.message).getText().toString());
        // Choosing install is expected to open the manifest's apkUrl with an ACTION_VIEW intent.
        dialog.getButton(BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent update = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://localhost/flow.apk", update.getAction() + " " + update.getData());

        // Once version 1.2 is dismissed, it stays silent seven hours later. Version 3 prompts
        // again, so dismissal applies to one version only.
        resumeAfter(7).getButton(BUTTON_NEGATIVE).performClick();
        assertNull(resumeAfter(7));
        versionCode = 3;
        assertNotNull(resumeAfter(7));
    }

    @Test
    public void checksAtMostOnceInSixHours() throws Exception {
        // A failed fetch must leave checked_at unset, so the next resume checks again instead of
        // waiting six hours.
        status = 500;
        resumeAfter(0);
        assertFalse(prefs.contains("checked_at"));
        status = 200;
        versionCode = 1;
        // A versionCode of 1 is not newer, so no dialog appears, but the successful check is
        // recorded. The following resume is then inside the window and fetches nothing, which
        // leaves 2 fetches in all.
        assertNull(resumeAfter(0));
        resumeAfter(0);
        assertEquals(2, fetches.get());
    }
}
