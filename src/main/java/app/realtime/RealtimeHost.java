/*
 * Builds one WebViewBridge and shares it between a RealtimeSink and an event dispatcher, so both
 * reach the same WebView and main-thread handler.
 */
package app.realtime;

import app.webview2.ReloadFunction;
import listeners.AckListener;

public final class RealtimeHost {
    public final WebViewBridge bridge;
    public final WebViewEventDispatcher jsInbound;
    public final Object lock;
    public final RealtimeSink session;
    public long sequence;

    public RealtimeHost(SseDedupStore dedupStore, AckListener ackListener) {
        WebViewBridge webViewBridge = new WebViewBridge();
        this.bridge = webViewBridge;
        // The sink also gets a reload function bound to this host.
        this.session = new RealtimeSink(dedupStore, webViewBridge, 200, ackListener, new ReloadFunction(1, this));
        this.jsInbound = new WebViewEventDispatcher(webViewBridge);
        this.lock = new Object();
    }
}
