package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import app.bridge.NativeBridge;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Behind the gate the page loads the entry route, and the bridge holds to the login route's policy. */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowStartCheck.class, RecordingWebView.class})
public class BehindGateTest {
    @Test
    public void loginRouteIsDeniedMediaCalls() throws Exception {
        Activity activity = AppHost.start().get();
        WebView webView = AppHost.findWebView(activity.getWindow().getDecorView());

        assertFalse(activity.isFinishing());
        assertEquals("https://webapp.example/app-login", webView.getUrl());

        // The page on /app-login asks for media, which only /app routes may use; as the WebView
        // does, the call comes from a bridge thread while the main thread runs.
        NativeBridge bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
        JSONObject reply = new JSONObject(AppHost.onBridgeThread(() -> bridge.call("{\"module\":\"media\",\"method\":\"pickImage\",\"params\":{}}")));

        assertFalse(reply.getBoolean("ok"));
        assertEquals("PERMISSION_DENIED", reply.getJSONObject("error").getString("code"));
        assertEquals("Bridge capability denied", reply.getJSONObject("error").getString("message"));
    }
}
