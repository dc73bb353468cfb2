/*
 * Serves the "integrity" bridge module, which supports only "signedGet". The handler validates
 * that the params hold exactly one non-empty "pathWithQuery". It then hands a background task to
 * the action runner and returns right away with a pending marker and a fresh random request id.
 * The task receives this module, the path and that id. The store and the WebView-backed dispatcher
 * are kept as fields for that work.
 */
package app.bridge;

import android.webkit.WebView;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import app.util.HashUtil;
import app.crash3.CrashUtils;
import app.integrity.SignedRequestClient;
import kotlin.text.StringsKt;
import app.webview2.BridgeTask;

public final class IntegrityModule {
    public final SignedRequestClient store;
    public final Function1 dispatcher;
    public final Function2 webDispatcher;

    public IntegrityModule(WebView webView, SignedRequestClient store) {
        // The action runner in its first mode runs the request task. The WebView task in mode 1 is
        // stored as the web-side dispatcher.
        ActionRunner runner = ActionRunner.MODE_ONE;
        WebViewTask dispatcher = new WebViewTask(webView, 1);
        this.store = store;
        this.dispatcher = runner;
        this.webDispatcher = dispatcher;
    }

    // Starts a signed GET in the background and answers at once with a pending request id.
    public final String handle(String method, JSONObject params) throws JSONException {
        // Any other method name is rejected with UNSUPPORTED, and the name is echoed in the
        // message.
        if (!CrashUtils.equalsNullSafe(method, "signedGet")) {
            return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unsupported integrity method: ".concat(method), null);
        }
        // The params must contain exactly one key. For example, {"pathWithQuery":"/x","extra":1}
        // fails because its length is 2.
        if (params.length() != 1 || !params.has("pathWithQuery")) {
            return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid signed request", null);
        }
        String pathWithQuery = params.optString("pathWithQuery");
        CrashUtils.checkNotNull(pathWithQuery);
        // optString yields an empty string for a blank value, and that is treated the same as a
        // malformed request.
        if (pathWithQuery.isEmpty()) {
            return CrashUtils.buildErrorResponse(ErrorCode.INVALID_PARAMS, "Invalid signed request", null);
        }
        // A random UUID is created per call and passed to both the background task and the reply,
        // which ties the pending answer to the task.
        String requestId = UUID.randomUUID().toString();
        CrashUtils.checkExpressionValueIsNotNull(requestId, "toString(...)");
        BridgeTask action = new BridgeTask(this, pathWithQuery, requestId, 2);
        // The dispatch only schedules the work. The reply below is built without waiting for it.
        this.dispatcher.invoke(action);
        Object data = new JSONObject().put("pending", true).put("requestId", requestId);
        // The reply has the shape {"ok":true,"data":{"pending":true,"requestId":…}} and is
        // serialized to a string.
        return androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
    }
}
