package app.realtime;

import android.webkit.WebView;

// JavaScript evaluation task for WebView bridge.
// Runs JavaScript in the WebView context and handles results.
public final class JsEvaluationTask implements Runnable {
    public final WebView webView;
    public final String js;
    public final WebViewEventDispatcher owner;
    public final NotificationPendingEvent pending;
    /**
     * Passed unchanged, together with pending, to every onAck this task triggers.
     */
    public final long token;

    public JsEvaluationTask(WebView webView, String js, WebViewEventDispatcher owner, NotificationPendingEvent pending, long token) {
        this.webView = webView;
        this.js = js;
        this.owner = owner;
        this.pending = pending;
        this.token = token;
    }

    /**
     * WebView methods must run on the WebView's thread, so this task is posted there. If
     * evaluateJavascript throws, the owner still receives a failed "exception" decision.
     */
    @Override
    public final void run() {
        long capturedToken = this.token;
        WebView webView = this.webView;
        x1.d_2.x(webView, "$webView");
        String js = this.js;
        x1.d_2.x(js, "$js");
        WebViewEventDispatcher owner = this.owner;
        x1.d_2.x(owner, "this$0");
        NotificationPendingEvent pending = this.pending;
        x1.d_2.x(pending, "$pending");
        try {
            webView.evaluateJavascript(js, new JsResultCallback(owner, pending, capturedToken));
        } catch (Exception e) {
            owner.onAck(pending, capturedToken, new NotificationAckDecision(false, "exception", "exception", null));
        }
    }
}
