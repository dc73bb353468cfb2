/*
 * Checks that an uncaught exception in a worker thread, thrown while the local server is down, is
 * saved under pending_crash in the crash_reporter preferences and is reported once the app starts
 * again. The test stops the server, lets a named thread die, reads the saved entry, restarts the
 * server and calls onCreate, then polls telemetry for the report.
 */
package jobs.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import server.LocalServer;

/** An uncaught exception is kept while the backend can't be reached and sent on the next start. */
public class CrashReportTest extends AppSession {

    @Test
    public void uncaughtExceptionIsSavedAndSentOnNextStart() throws Exception {
        Application app = activity.getApplication();
        LocalServer.stop(); // offline: the report can't go out now
        Thread crashing = new Thread(() -> {
            // Left uncaught, the exception reaches the default handler that was installed at
            // process start; join waits until the thread has died.
            throw new IllegalStateException("boom in worker");
        }, "worker-7");
        crashing.start();
        crashing.join();

        SharedPreferences prefs = app.getSharedPreferences("crash_reporter", 0);
        String pending = prefs.getString("pending_crash", null);
        assertTrue(pending, pending != null && pending.contains("boom in worker"));

        LocalServer.start();
        // Restarting the server yields a new backend instance, so the field is set again before
        // telemetry is read.
        backend = LocalServer.get().backend;
        app.onCreate(); // the next start of the process
        List<JSONObject> crashes = new ArrayList<>();
        // Polls for up to ten seconds, keeping only native_crash events whose error_class marks a
        // Java exception.
        await(() -> {
            for (JSONObject event : backend.telemetry()) {
                // (The resumed activity's session marker is also reported, as PreviousSessionDied.)
                if (event.optString("event").equals("native_crash")
                        && event.optJSONObject("properties").optString("error_class").equals("JavaUnhandledException")) {
                    crashes.add(event);
                }
            }
            return !crashes.isEmpty();
        }, 10_000, "the crash report");
        JSONObject crash = crashes.get(0);
        assertEquals("stability", crash.getString("bucket"));
        assertEquals("android", crash.getString("platform"));
        JSONObject props = crash.getJSONObject("properties");
        assertEquals("uncaught_exception", props.getString("reason"));
        assertTrue(props.toString(), props.getString("error_message").contains("boom in worker"));
        // The thread's name must appear in the reported stack.
        assertTrue(props.getString("stack").contains("worker-7"));
        // After a short idle, the pending entry must have been removed.
        idle(200);
        assertNull(prefs.getString("pending_crash", null));
    }
}
