/*
 * Walks the sse bridge module from a chat page in one test. It checks availability per channel,
 * then start refused and stop accepted. It binds the notifications channel and runs the
 * diagnostics calls. diagExport must return a FileProvider Uri and start a share chooser for it,
 * and bind must leave a realtime_page_ready event in the backend telemetry.
 */
package jobs.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

/** The sse module: availability per channel, the native chat stream refused, bind, and the diagnostics. */
public class SseTest extends PageTestBase {
    @Test
    public void channelsBindAndDiagnostics() throws Exception {
        page("https://webapp.example/app/chats/s1");
        JSONObject notifications = call("sse", "available", new JSONObject().put("channel", "notifications")).getJSONObject("data");
        assertTrue(notifications.getBoolean("enabled"));
        // The chat channel answers disabled with a reason code while notifications is enabled, so
        // availability is decided per channel.
        JSONObject chat = call("sse", "available", new JSONObject().put("channel", "chat")).getJSONObject("data");
        assertFalse(chat.getBoolean("enabled"));
        assertEquals("native_chat_sse_disabled", chat.getString("disabled_reason"));
        // start is refused as UNSUPPORTED, yet stop still answers ok with nothing running.
        assertEquals("UNSUPPORTED", call("sse", "start", new JSONObject()).getJSONObject("error").getString("code"));
        assertTrue(call("sse", "stop", new JSONObject()).getBoolean("ok"));
        assertTrue(call("sse", "bind", new JSONObject().put("channel", "notifications").put("pageReady", true)).getBoolean("ok"));

        // diagSetVerbose echoes the new state back in data.enabled.
        assertTrue(call("sse", "diagSetVerbose", new JSONObject().put("enabled", true)).getJSONObject("data").getBoolean("enabled"));
        // diagStatus echoes channel and sessionId and includes env and snapshot objects.
        JSONObject status = call("sse", "diagStatus", new JSONObject().put("channel", "chat").put("sessionId", "s1")).getJSONObject("data");
        assertEquals("chat", status.getString("channel"));
        assertEquals("s1", status.getString("sessionId"));
        assertNotNull(status.getJSONObject("env"));
        assertNotNull(status.getJSONObject("snapshot"));

        JSONObject export = call("sse", "diagExport", new JSONObject());
        assertTrue(export.toString(), export.getBoolean("ok"));
        Uri uri = Uri.parse(export.getJSONObject("data").getString("uri"));
        // The export is handed out as a content Uri under the app's FileProvider authority, not as
        // a file path.
        assertEquals("com.solmerel.isle.fileprovider", uri.getAuthority());
        // The export is offered to share.
        idle(0);
        // idle(0) above runs the tasks already posted, which is where the chooser gets started.
        Intent chooser = systemStarted.isEmpty() ? null : systemStarted.get(0);
        assertNotNull("nothing was started to share the export", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose EXTRA_STREAM must be exactly the Uri diagExport
        // returned.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // bind told the telemetry that the notifications page is ready.
        await(() -> backend.telemetry().toString().contains("realtime_page_ready"), 5000, "realtime_page_ready");
    }
}
