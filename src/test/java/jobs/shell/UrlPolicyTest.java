package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;


import host.AppHost;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** Allowed pages stay in the WebView, other https links open outside, disallowed sub-resources get a 403. */
public class UrlPolicyTest extends ShellTestBase {
    @Test
    public void mainFrameLinksStayOrLeave() {
        WebViewClient client = client();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();

        assertFalse(client.shouldOverrideUrlLoading(webView, AppHost.request("https://webapp.example/app/chats/42", true, "text/html")));
        assertFalse(client.shouldOverrideUrlLoading(webView, AppHost.request("https://WebApp.example/app-login?x=1", true, "text/html")));
        assertNull(app.getNextStartedActivity());

        // An https page outside the policy opens in another app; the WebView stays.
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("https://webapp.example/admin", true, "text/html")));
        Intent opened = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://webapp.example/admin", opened.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("https://other.example/app", true, "text/html")));
        assertEquals("https://other.example/app", app.getNextStartedActivity().getDataString());

        // Neither a plain-http page nor a path that only shares the prefix loads; http opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("http://webapp.example/app", true, "text/html")));
        assertNull(app.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("https://webapp.example/appx", true, "text/html")));
        assertEquals("https://webapp.example/appx", app.getNextStartedActivity().getDataString());
        // Dot segments are resolved as the browser does: this link leaves /app for /admin.
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("https://webapp.example/app/../admin", true, "text/html")));
        assertEquals("https://webapp.example/app/../admin", app.getNextStartedActivity().getDataString());
        // Frames follow the page rule, but /start and about:blank are refused there.
        assertFalse(client.shouldOverrideUrlLoading(webView, AppHost.request("https://webapp.example/app/x", false, "text/html")));
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("https://webapp.example/start", false, "text/html")));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void subResourcesOutsideThePolicyGet403() {
        WebViewClient client = client();
        assertNull(client.shouldInterceptRequest(webView, AppHost.request("https://webapp.example/assets/app.js", false, "*/*")));
        assertNull(client.shouldInterceptRequest(webView, AppHost.request("https://turing.captcha.qcloud.com/cap.js", false, "*/*")));
        assertNull(client.shouldInterceptRequest(webView, AppHost.request("data:image/png;base64,AAAA", false, "image/*")));

        WebResourceResponse script = client.shouldInterceptRequest(webView, AppHost.request("https://tracker.example/t.js", false, "*/*"));
        assertEquals(403, script.getStatusCode());
        WebResourceResponse plain = client.shouldInterceptRequest(webView, AppHost.request("http://webapp.example/assets/app.js", false, "*/*"));
        assertEquals(403, plain.getStatusCode());
        // An HTML sub-document from a trusted asset host is a frame, which only the page hosts may fill.
        WebResourceResponse frame = client.shouldInterceptRequest(webView, AppHost.request("https://cdn.webapp.example/page.html", false, "text/html"));
        assertEquals(403, frame.getStatusCode());
        assertNull(client.shouldInterceptRequest(webView, AppHost.request("https://webapp.example/app/frame", false, "text/html,application/xhtml+xml")));
    }

}
