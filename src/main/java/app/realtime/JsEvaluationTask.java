/*
 * Evaluates a script string in a WebView and routes the outcome back to the owning dispatcher. The
 * pending event and token are carried through, so the eventual acknowledgement can be matched to
 * its request. A normal result is classified by JsResultCallback; only a synchronous throw is
 * acknowledged here.
 */
package app.realtime;

import android.webkit.WebView;
import app.crash3.CrashUtils;

// JavaScript evaluation task for WebView bridge.
// Runs JavaScript in the WebView context and handles results.
public final class JsEvaluationTask implements Runnable {
    public final WebView webView;
    public final String js;
    public final WebViewEventDispatcher owner;
    public final NotificationPendingEvent pending;
    public final long token;

    public JsEvaluationTask(WebView webView, String js, WebViewEventDispatcher owner, NotificationPendingEvent pending, long token) {
        this.webView = webView;
        this.js = js;
        this.owner = owner;
        this.pending = pending;
        this.token = token;
    }

    @Override
    public final void run() {
        long capturedToken = this.token;
        WebView webView = this.webView;
        CrashUtils.checkParameterNotNull(webView, "$webView");
        String js = this.js;
        CrashUtils.checkParameterNotNull(js, "$js");
        WebViewEventDispatcher owner = this.owner;
        CrashUtils.checkParameterNotNull(owner, "this$0");
        NotificationPendingEvent pending = this.pending;
        CrashUtils.checkParameterNotNull(pending, "$pending");
        try {
            webView.evaluateJavascript(js, new JsResultCallback(owner, pending, capturedToken));
        } catch (Exception e) {
            // If evaluateJavascript itself throws, no result callback was registered, so the owner
            // is acknowledged here with a failed decision whose reason and detail are both
            // "exception".
            owner.onAck(pending, capturedToken, new NotificationAckDecision(false, "exception", "exception", null));
        }
    }
}
