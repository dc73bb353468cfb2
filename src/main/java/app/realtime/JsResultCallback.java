/*
 * Turns the raw string returned by a WebView script evaluation into a NotificationAckDecision and
 * passes it to the owner's onAck with the original pending event and token. The value is first
 * normalized by WebViewBridge and then classified as blank, a JSON object, the literal "ok" or
 * "1", or some other string.
 */
package app.realtime;

import android.webkit.ValueCallback;

import org.json.JSONObject;
import app.crash3.CrashUtils;
import kotlin.text.StringsKt;

// JavaScript evaluation result callback.
// Processes the result of evaluating a JavaScript bridge call.
public final class JsResultCallback implements ValueCallback {
    public final WebViewEventDispatcher owner;
    public final NotificationPendingEvent pending;
    public final long token;

    public JsResultCallback(WebViewEventDispatcher owner, NotificationPendingEvent pending, long token) {
        this.owner = owner;
        this.pending = pending;
        this.token = token;
    }

    @Override
    public final void onReceiveValue(Object result) {
        NotificationAckDecision decision;
        String raw = (String) result;
        WebViewEventDispatcher owner = this.owner;
        CrashUtils.checkParameterNotNull(owner, "this$0");
        NotificationPendingEvent pending = this.pending;
        CrashUtils.checkParameterNotNull(pending, "$pending");
        WebViewBridge webViewBridge = owner.bridge;
        webViewBridge.getClass();
        String normalized = WebViewBridge.normalizeResponse(raw);
        CrashUtils.checkParameterNotNull(normalized, "normalized");
        if (StringsKt.isBlank(normalized)) {
            decision = new NotificationAckDecision(false, "empty", "", null);
        } else if (StringsKt.startsWith(normalized, "{", false) && StringsKt.endsWith(normalized, "}", false)) {
            try {
                JSONObject json = new JSONObject(normalized);
                String status = json.optString("status");
                if (StringsKt.isBlank(status)) {
                    status = "unknown";
                }
                int targets;
                // A missing "targets" key and a value that optInt cannot read as a number both
                // become -1, which stands for an unknown count rather than zero.
                if (json.has("targets")) {
                    targets = json.optInt("targets", -1);
                } else {
                    targets = -1;
                }
                boolean delivered = json.optBoolean("delivered", false);
                // Zero targets is never a success, even when reported as delivered
                boolean success = targets != 0
                        && (delivered || (CrashUtils.equalsNullSafe(status, "ok") && (targets > 0 || targets == -1)));
                // Examples: {"status":"ok"} gives targets -1 and succeeds with reason "ok".
                // {"status":"ok","targets":0,"delivered":true} fails with "no_targets".
                // {"status":"busy","targets":2} fails with reason "busy".
                String reason = success ? "ok" : CrashUtils.equalsNullSafe(status, "ok") ? "no_targets" : status;
                // Only the first 96 characters of the normalized response are kept as the
                // decision's detail, which bounds what is passed on.
                String truncated = StringsKt.take(normalized, 96);
                decision = new NotificationAckDecision(success, reason, truncated, targets);
            } catch (Exception e) {
                // Text that starts with "{" and ends with "}" but fails to parse is reported as
                // "bad_json", carrying its truncated text.
                decision = new NotificationAckDecision(false, "bad_json", StringsKt.take(normalized, 96), null);
            }
        } else if (!CrashUtils.equalsNullSafe(normalized, "ok") && !CrashUtils.equalsNullSafe(normalized, "1")) {
            decision = CrashUtils.equalsNullSafe(normalized, "no_handler") ? new NotificationAckDecision(false, "no_handler", normalized, null) : StringsKt.startsWith(normalized, "err:", false) ? new NotificationAckDecision(false, "err", StringsKt.take(normalized, 96), null) : new NotificationAckDecision(false, "unknown", StringsKt.take(normalized, 96), null);
        } else {
            decision = new NotificationAckDecision(true, "ok", normalized, null);
        }
        owner.onAck(pending, this.token, decision);
    }
}
