package app.bridge;

import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import callbacks.Dispatcher;
import callbacks.TaskScheduler;
import common.HashUtil;
import app.crash3.CrashUtils;
import integrity.DefaultSignedRequestClient;
import app.integrity.SignedRequestClient;
import strings.StringUtils;
import app.webview2.BridgeTask;

/**
 * Serves the "integrity" bridge module. Signed requests run through a scheduler, and results reach
 * the page through a WebView dispatcher.
 */
public final class IntegrityModule {
    public final SignedRequestClient store;
    public final TaskScheduler dispatcher;
    public final Dispatcher webDispatcher;

    public IntegrityModule(WebView webView, DefaultSignedRequestClient store) {
        ActionRunner runner = ActionRunner.MODE_ONE;
        WebViewTask dispatcher = new WebViewTask(webView, 1);
        this.store = store;
        this.dispatcher = runner;
        this.webDispatcher = dispatcher;
    }

    // Starts a signed GET in the background and answers at once with a pending request id.
    public final String handle(String method, JSONObject params) throws JSONException {
        if (!CrashUtils.equalsNullSafe(method, "signedGet")) {
            return CrashUtils.buildErrorJson(ErrorCode.UNSUPPORTED, "Unsupported integrity method: ".concat(method), null);
        }
        // params must hold exactly the one key "pathWithQuery". Any extra key makes the request
        // invalid.
        if (params.length() != 1 || !params.has("pathWithQuery")) {
            return CrashUtils.buildErrorJson(ErrorCode.INVALID_PARAMS, "Invalid signed request", null);
        }
        String pathWithQuery = params.optString("pathWithQuery");
        CrashUtils.checkNotNull(pathWithQuery);
        if (StringUtils.isEmpty(pathWithQuery)) {
            return CrashUtils.buildErrorJson(ErrorCode.INVALID_PARAMS, "Invalid signed request", null);
        }
        // A fresh random id for each request, returned to the page alongside pending=true.
        String requestId = UUID.randomUUID().toString();
        CrashUtils.checkNotNullExpressionValue(requestId, "toString(...)");
        BridgeTask action = new BridgeTask(this, pathWithQuery, requestId, 2);
        this.dispatcher.schedule(action);
        Object data = new JSONObject().put("pending", true).put("requestId", requestId);
        return androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
    }
}
