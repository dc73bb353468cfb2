/*
 * Serves the local notification bridge. available reports that native local notifications are on.
 * showLocal validates title, body, sessionId and tag from the params and passes them to the host
 * notifier. Any other method yields an UNSUPPORTED error. Every reply is a JSON string with an ok
 * flag and either data or an error object.
 */
package app.bridge;

import androidx.activity.b_2;

import app.crash3.CrashUtils;

import app.realtime.RealtimeNotifier2;

import app.util.HashUtil;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNotificationBridge {
    /**
     * Accepts one or more word characters or hyphens, so chat_42 or a-b pass, while a b or a.b
     * fail.
     */
    public static final Regex sessionIdPattern = new Regex("^[\\w-]+$");
    public final RealtimeNotifier2 host;

    public LocalNotificationBridge(RealtimeNotifier2 realtimeNotifier) {
        this.host = realtimeNotifier;
    }

    public final String handleNotificationCall(String method, JSONObject params) throws JSONException {
        boolean showNotification;
        if (CrashUtils.equalsNullSafe(method, "available")) {
            Object data = new JSONObject().put("enabled", true).put("owner", "native_local");
            return b_2.f(HashUtil.jsonOf("ok", true), "data", data == null ? JSONObject.NULL : data, "toString(...)");
        }
        if (!CrashUtils.equalsNullSafe(method, "showLocal")) {
            return CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unknown method: ".concat(method), null);
        }
        String optString = params.optString("title");
        // optString returns an empty string for a missing title, so absent titles and
        // whitespace-only titles both end in the Missing title error.
        String trim2 = StringsKt.trim(optString).toString();
        if (StringsKt.isBlank(trim2)) {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("code", "INVALID_PARAMS");
            jSONObject.put("message", "Missing title");
            return HashUtil.jsonStringOf("ok", false, "error", jSONObject, "toString(...)");
        }
        String optString2 = params.optString("body");
        // The body is not checked and may be empty.
        String trim3 = StringsKt.trim(optString2).toString();
        String optString3 = params.optString("sessionId");
        String trim4 = StringsKt.trim(optString3).toString();
        if (StringsKt.isBlank(trim4)) {
            trim4 = "";
        }
        // An empty sessionId skips the pattern check and is later passed on as null.
        if (trim4.length() > 0 && !LocalNotificationBridge.sessionIdPattern.matches(trim4)) {
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("code", "INVALID_PARAMS");
            jSONObject2.put("message", "Invalid sessionId");
            return HashUtil.jsonStringOf("ok", false, "error", jSONObject2, "toString(...)");
        }
        String optString4 = params.optString("tag");
        String trim5 = StringsKt.trim(optString4).toString();
        if (StringsKt.isBlank(trim5)) {
            trim5 = "";
        }
        RealtimeNotifier2 realtimeNotifier2 = this.host;
        // Blank optional fields become null, so the notifier receives null rather than an empty
        // string for an unset sessionId or tag.
        String str = StringsKt.isBlank(trim4) ? null : trim4;
        if (StringsKt.isBlank(trim5)) {
            trim5 = null;
        }
        showNotification = realtimeNotifier2.showNotification(trim2, trim3, str, trim5);
        Object data2 = new JSONObject().put("shown", showNotification);
        return b_2.f(HashUtil.jsonOf("ok", true), "data", data2 == null ? JSONObject.NULL : data2, "toString(...)");
    }
}
