package jobs.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import app.bridge.NativeBridge;

import host.AppHost;


import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** The app started from its launcher intent behind the gate, with the page's NativeBridge at hand. */
final class BridgeHost {
    static final String APP = "https://webapp.example";

    final Activity activity;
    final WebView webView;
    final NativeBridge bridge;

    BridgeHost() throws Exception {
        StyledPageWebView.styleCallback = null;
        activity = AppHost.start().get();
        webView = AppHost.findWebView(activity.getWindow().getDecorView());
        bridge = (NativeBridge) shadowOf(webView).getJavascriptInterface("NativeBridge");
    }

    /** The page navigates to url and reports it, as the page's router does. */
    BridgeHost goTo(String url) throws Exception {
        webView.loadUrl(url);
        AppHost.onBridgeThread(() -> {
            bridge.reportUrl(url);
            return null;
        });
        return this;
    }


    JSONObject call(String module, String method, String params) throws Exception {
        String payload = "{\"module\":\"" + module + "\",\"method\":\"" + method + "\",\"params\":" + params + "}";
        return new JSONObject(AppHost.onBridgeThread(() -> bridge.call(payload)));
    }

    /** Waits (up to 20 s) for the purpose dialog's style script (tests run with StyledPageWebView), answers it as the page would, and returns the shown dialog. */
    android.app.Dialog answerPurposeDialogStyle() throws Exception {
        for (int i = 0; i < 2000 && StyledPageWebView.styleCallback == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        JSONObject style = new JSONObject().put("background", "#ffffff").put("textPrimary", "#111111")
                .put("textSecondary", "#555555").put("brand", "#3366ff").put("onBrand", "#ffffff")
                .put("overlay", "rgba(0, 0, 0, 0.6)");
        android.webkit.ValueCallback<String> callback = StyledPageWebView.styleCallback;
        StyledPageWebView.styleCallback = null;
        if (callback == null) {
            throw new AssertionError("the app asked the page for no dialog style");
        }
        callback.onReceiveValue(JSONObject.quote(style.toString()));
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new AssertionError("no purpose dialog showing");
        }
        return dialog;
    }

    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }
}
