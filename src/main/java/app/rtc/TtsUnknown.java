package app.rtc;

import app.crash3.CrashUtils;

/**
 * A control "tts" frame whose state is neither start nor stop. The session reports it as a
 * recoverable error under code RTC_TTS_STATE_UNKNOWN.
 */
public final class TtsUnknown extends ActionRef {
    public final String code;
    public final String message;

    public TtsUnknown(String message) {
        this.code = "RTC_TTS_STATE_UNKNOWN";
        this.message = message;
    }

    @Override
    public final boolean equals(Object other) {
        return this == other || ((other instanceof TtsUnknown) && CrashUtils.equalsNullSafe(this.message, ((TtsUnknown) other).message));
    }

    @Override
    public final int hashCode() {
        return this.message == null ? 0 : this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "TtsUnknown(message=" + this.message + ")";
    }
}
