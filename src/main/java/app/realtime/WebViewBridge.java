/*
 * Connects native code to a page in a weakly held WebView. It runs work on the main thread and
 * builds the script that passes an event to the page's handler. A reply from evaluateJavascript
 * goes through normalizeResponse to peel JSON layers, then through parseAck to get a status. The
 * script replies with 'ok', 'no_handler', an 'err:' text, or the V2 handler's stringified result,
 * which are the forms parseAck tells apart.
 */
package app.realtime;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.crash3.CrashUtils;
import app.webview2.DeferredCallbackRunnable;

import java.lang.ref.WeakReference;

import org.json.JSONObject;
import org.json.JSONTokener;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class WebViewBridge {
    /**
     * Weak, so the bridge does not keep a WebView alive; getWebView returns null once it is
     * cleared or collected.
     */
    public WeakReference<WebView> webViewRef;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Object lock = new Object();

    /** Runs the callback right away on the main thread, otherwise posts it there. */
    public final boolean runOnMain(final Function0 callback) {
        // Returns true when run inline, otherwise Handler.post's result, which is false if the
        // message could not be queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.invoke();
            return true;
        }
        return this.mainHandler.post(new DeferredCallbackRunnable(callback, 10));
    }

    public final boolean postDelayed(long j, Function0 callback) {
        return this.mainHandler.postDelayed(new DeferredCallbackRunnable(callback, 11), j);
    }

    public final WebView getWebView() {
        synchronized (this.lock) {
            WeakReference<WebView> weakReference = this.webViewRef;
            if (weakReference != null) {
                return weakReference.get();
            }
            return null;
        }
    }

    public static ChatAckDecision parseAck(String str) {
        CrashUtils.checkParameterNotNull(str, "normalized");
        // Checks run in this order: blank, a braced object, exactly ok or 1, no_handler, an err:
        // prefix, and anything else becomes unknown.
        if (StringsKt.isBlank(str)) {
            return new ChatAckDecision("empty", null, "");
        }
        // E.g. {"status":"ok"} gives ok with no code, and {"code":"E1"} gives unknown with code
        // E1. Braces that fail to parse give bad_json.
        if (StringsKt.startsWith(str, "{", false) && StringsKt.endsWith(str, "}", false)) {
            try {
                JSONObject jSONObject = new JSONObject(str);
                String strOptString = jSONObject.optString("status");
                if (StringsKt.isBlank(strOptString)) {
                    strOptString = "unknown";
                }
                String strOptString2 = jSONObject.optString("code");
                // raw keeps at most 256 chars, and a blank code becomes null.
                return new ChatAckDecision(strOptString, StringsKt.isBlank(strOptString2) ? null : strOptString2, StringsKt.take(str, 256));
            } catch (Exception unused) {
                return new ChatAckDecision("bad_json", null, StringsKt.take(str, 256));
            }
        }
        if (!CrashUtils.equalsNullSafe(str, "ok") && !CrashUtils.equalsNullSafe(str, "1")) {
            if (CrashUtils.equalsNullSafe(str, "no_handler")) {
                return new ChatAckDecision("no_handler", null, str);
            }
            if (StringsKt.startsWith(str, "err:", false)) {
                return new ChatAckDecision("err", null, StringsKt.take(str, 256));
            }
            return new ChatAckDecision("unknown", null, StringsKt.take(str, 256));
        }
        return new ChatAckDecision("ok", null, str);
    }

    public static String buildInvokeScript(JSONObject jSONObject) {
        // The event JSON is inserted as an object literal. If JSON.stringify throws on the V2
        // result, the result is turned into a string by concatenation.
        return "(function(){try{if(window.__nativeSseOnEventV2){var r=window.__nativeSseOnEventV2(" + jSONObject + ");try{return JSON.stringify(r);}catch(e){return ''+r;}}if(!window.__nativeSseOnEvent){return 'no_handler';}window.__nativeSseOnEvent(" + jSONObject + ");return 'ok';}catch(e){return 'err:'+(e&&e.message?e.message:'unknown');}})()";
    }

    /** Unwraps a value returned by evaluateJavascript, which may be JSON-encoded up to three times. */
    public static String normalizeResponse(String str) {
        if (str == null || StringsKt.isBlank(str)) {
            return "";
        }
        String string = StringsKt.trim((CharSequence) str).toString();
        if (CrashUtils.equalsNullSafe(string, "null")) {
            return "";
        }
        String strTrim = string;
        // At most three passes, each decoding one JSON layer, or on a parse error trimming spaces
        // and outer quotes. E.g. "ok" with quotes gives ok, and the next pass leaves ok unchanged.
        for (int i = 0; i < 3; i++) {
            try {
                Object objNextValue = new JSONTokener(strTrim).nextValue();
                if (objNextValue instanceof String) {
                    if (objNextValue == null) {
                        throw new NullPointerException("null cannot be cast to non-null type java.lang.String");
                    }
                    strTrim = StringsKt.trim((CharSequence) (String) objNextValue).toString();
                } else if (objNextValue instanceof JSONObject) {
                    strTrim = ((JSONObject) objNextValue).toString();
                } else {
                    strTrim = objNextValue.toString();
                }
            } catch (Exception unused) {
                strTrim = StringsKt.trim(StringsKt.trim((CharSequence) strTrim).toString(), new char[]{'\"'});
            }
            // Returns once a pass leaves the text unchanged.
            if (CrashUtils.equalsNullSafe(strTrim, string)) {
                return strTrim;
            }
            // A layer that decodes to blank or the word null counts as no reply.
            if (StringsKt.isBlank(strTrim) || CrashUtils.equalsNullSafe(strTrim, "null")) {
                return "";
            }
            string = strTrim;
        }
        return strTrim;
    }
}
