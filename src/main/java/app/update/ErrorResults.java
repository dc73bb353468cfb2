package app.update;

import app.bridge.ErrorCode;
import app.voice.VoiceResult;

/**
 * Failed VoiceResult: no data, the code and its message (mask 1 drops the data argument).
 */
public final class ErrorResults {
    private ErrorResults() {
    }

    public static VoiceResult failure(ErrorCode code, String message) {
        return new VoiceResult(null, code, message, 1);
    }
}
