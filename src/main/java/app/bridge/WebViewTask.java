/*
 * Runs script evaluation, bridge-result delivery and delayed actions against one WebView. Checked
 * exceptions are rethrown through sneakyThrow. PaymentBridge uses the delayed-action mode as its
 * timeoutScheduler.
 */
package app.bridge;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import app.crash3.CrashUtils;
import app.webview2.DeferredCallbackRunnable;
import app.webview2.WebResultCallback;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

/**
 * Two-argument dispatcher bound to one WebView. Mode 0 evaluates a script with a result callback,
 * mode 1 sends a bridge result to the page, and any other mode runs a Function0 after a delay.
 */
public final class WebViewTask extends Lambda implements Function2 {
    public final int mode;
    public final WebView webView;

    public WebViewTask(WebView webView, int i) {
        super(2);
        this.mode = i;
        this.webView = webView;
    }

    @Override // functions.Dispatcher
    public final Object invoke(Object first, Object second) {
        try {
            Object unit = Unit.INSTANCE;
            int i = this.mode;
            WebView webView = this.webView;
            switch (i) {
                case 0: {
                    String script = (String) first;
                    Function1 callback = (Function1) second;
                    CrashUtils.checkParameterNotNull(script, "script");
                    CrashUtils.checkParameterNotNull(callback, "callback");
                    // The evaluation result reaches callback through WebResultCallback.
                    webView.evaluateJavascript(script, new WebResultCallback(2, callback));
                    return unit;
                }
                case 1: {
                    String requestId = (String) first;
                    String result = (String) second;
                    CrashUtils.checkParameterNotNull(requestId, "requestId");
                    CrashUtils.checkParameterNotNull(result, "result");
                    JSONObject resultJson;
                    try {
                        // An unparseable result becomes an IO_ERROR failure, so the page still
                        // gets an answer for this request id.
                        resultJson = new JSONObject(result);
                    } catch (JSONException e) {
                        ErrorCode errorCode = ErrorCode.INVALID_PARAMS;
                        resultJson = new JSONObject().put("ok", false).put("error", new JSONObject().put("code", "IO_ERROR").put("message", "Invalid bridge result"));
                    }
                    JSONObject params = new JSONObject().put("requestId", requestId).put("result", resultJson);
                    // The && guard skips the call when the page has not defined the dispatch
                    // function.
                    String script = "window.__nativeBridgeDispatch && window.__nativeBridgeDispatch(" + params + ");";
                    // Posted so the script runs on the WebView's thread.
                    webView.post(new androidx.activity.p_2(webView, 7, script));
                    return unit;
                }
                default: {
                    // first is the delay in milliseconds. For example, PaymentBridge passes
                    // 130000L.
                    long delayMs = ((Number) first).longValue();
                    Function0 action = (Function0) second;
                    CrashUtils.checkParameterNotNull(action, "action");
                    webView.postDelayed(new DeferredCallbackRunnable(action, 6), delayMs);
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
