/*
 * Passes OkHttp WebSocket callbacks for the control channel to RealtimeControlClient. Each
 * callback holds the client's lock for its whole body, so socket events are serialised with any
 * other code that takes that lock. Once closed is set, open, message and closing events are
 * dropped. A transport failure still goes to failSession.
 */
package app.rtc;

import kotlin.text.Regex;
import kotlin.text.StringsKt;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class ControlChannelListener extends WebSocketListener {
    public final RealtimeControlClient client;
    public final String openMessage;

    public ControlChannelListener(RealtimeControlClient realtimeControlClient, String str) {
        this.client = realtimeControlClient;
        this.openMessage = str;
    }

    @Override
    public final void onFailure(WebSocket webSocketSession, Throwable th, Response response) {
        RealtimeControlClient realtimeControlClient = this.client;
        synchronized (realtimeControlClient.lock) {
            // A throwable without a message is reported by its simple class name, so the error
            // text always names a cause.
            String message = th.getMessage();
            if (message == null) {
                message = th.getClass().getSimpleName();
            }
            realtimeControlClient.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "RTC control failed: ".concat(message)));
        }
    }

    @Override
    public final void onOpen(WebSocket controlSocket, Response socketResponse) {
        RealtimeControlClient realtimeControlClient = this.client;
        synchronized (realtimeControlClient.lock) {
            if (!realtimeControlClient.closed) {
                // The opening protocol message is sent as soon as the socket opens, and only if
                // the client has not closed in the meantime.
                controlSocket.send(this.openMessage);
            }
        }
    }

    /**
     * Every server text frame goes to the control protocol, unless the client is already closed.
     */
    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        RealtimeControlClient realtimeControlClient = this.client;
        synchronized (realtimeControlClient.lock) {
            if (!realtimeControlClient.closed) {
                RealtimeControlClient.handleControlMessage(realtimeControlClient, text);
            }
        }
    }

    @Override
    public final void onClosing(WebSocket controlSocket, int i, String str) {
        RealtimeControlClient realtimeControlClient = this.client;
        synchronized (realtimeControlClient.lock) {
            if (!realtimeControlClient.closed) {
                // The readable text keeps the raw close code and the untrimmed reason. For
                // example, code 1000 with reason " X " gives "Control channel closing: 1000  X ".
                String str2 = "Control channel closing: " + i + ' ' + str;
                Regex regexesJvm = Identifiers.codePattern;
                // Only the trimmed reason is matched against codePattern and used as the error
                // code.
                String trimmed = StringsKt.trim((CharSequence) str).toString();
                // a close reason that is not a valid code falls back to the generic failure code
                String code = !Identifiers.codePattern.matches(trimmed) ? "RTC_CONTROL_FAILED" : trimmed;
                realtimeControlClient.failSession(new NativeRtcControlError(code, str2));
            }
        }
    }
}
