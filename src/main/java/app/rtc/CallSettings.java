package app.rtc;

/**
 * The s2s voice of an S2S_FAST call (startNativeRtcCall s2sVoice, hello s2s_voice), by wire
 * name. The names are set by the server and the page; the first commit holds none of them, so
 * no voice is listed here yet and every s2s voice is refused until they are added.
 */
public enum CallSettings {
    ;

    public final String value;

    CallSettings(String value) {
        this.value = value;
    }
}
