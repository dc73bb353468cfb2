package app.rtc;

import net.SocketResponse;
import net.WebSocketSession;
import text.RegexesJvm;
import text.StringsJVM;
import websocket.ControlSocket;

/**
 * Control-socket callbacks. Each one runs under the client's lock, so they cannot interleave with
 * other code holding that lock, and the closed flag read inside stays stable.
 */
public final class ControlChannelListener {
    public final RealtimeControlClient client;
    public final String openMessage;

    public ControlChannelListener(RealtimeControlClient realtimeControlClient, String str) {
        this.client = realtimeControlClient;
        this.openMessage = str;
    }

    public final void onFailure(WebSocketSession webSocketSession, Throwable th) {
        RealtimeControlClient realtimeControlClient = this.client;
        synchronized (realtimeControlClient.lock) {
            // Exceptions without a message fall back to the class's simple name, so the error text
            // never ends in "null".
            String message = th.getMessage();
            if (message == null) {
                message = th.getClass().getSimpleName();
            }
            realtimeControlClient.failSession(new NativeRtcControlError("RTC_CONTROL_FAILED", "RTC control failed: ".concat(message)));
        }
    }

    public final void onOpen(ControlSocket controlSocket, SocketResponse socketResponse) {
        RealtimeControlClient realtimeControlClient = this.client;
        synchronized (realtimeControlClient.lock) {
            // Once the client is closed, an opening socket sends nothing.
            if (!realtimeControlClient.closed) {
                controlSocket.send(this.openMessage);
            }
        }
    }

    public final void onClosing(ControlSocket controlSocket, int i, String str) {
        RealtimeControlClient realtimeControlClient = this.client;
        synchronized (realtimeControlClient.lock) {
            if (!realtimeControlClient.closed) {
                // For example, close code 4000 with reason "bye" gives the message "Control
                // channel closing: 4000 bye". Nothing is reported after the client is closed.
                String str2 = "Control channel closing: " + i + ' ' + str;
                RegexesJvm regexesJvm = Identifiers.codePattern;
                String trimmed = StringsJVM.trim(str).toString();
                // a close reason that is not a valid code falls back to the generic failure code
                String code = !Identifiers.codePattern.matches(trimmed) ? "RTC_CONTROL_FAILED" : trimmed;
                realtimeControlClient.failSession(new NativeRtcControlError(code, str2));
            }
        }
    }
}
