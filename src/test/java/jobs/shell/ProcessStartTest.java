/*
 * Checks what process start sets up: the crash handler as the default uncaught-exception handler,
 * a telemetry client, a high-importance incoming-call channel, and push data collection off
 * without consent. It also checks that the main screen's WebView loads the login entry page with
 * the bridge interface, JavaScript and DOM storage on, file access off and mixed content never
 * allowed.
 */
package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import app.crash.CrashHandler;
import app.crash.TelemetryClient;

import org.junit.Test;

/** Process start and main screen start. */
public class ProcessStartTest extends ShellTestBase {
    @Test
    public void processStartSetsUpCrashTelemetryAndCallChannel() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertNotNull(TelemetryClient.instance);
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("incoming_calls_v3");
        assertNotNull("call notification channel", channel);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Without privacy consent JPush collects nothing.
        assertFalse(cn.jiguang.api.utils.JCollectionAuth.getAuth(activity));
    }

    @Test
    public void mainScreenLoadsEntryWithLockedDownWebView() {
        // The load command is in sent because ShellTestBase collects what the app sent from its
        // start.
        assertEquals("https://webapp.example/app-login", webView.getUrl());
        assertNotNull(org.robolectric.Shadows.shadowOf(webView).getJavascriptInterface("NativeBridge"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(false, webView.getSettings().getAllowFileAccess());
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertTrue(sent.contains("load https://webapp.example/app-login"));
    }
}
