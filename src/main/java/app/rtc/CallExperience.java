package app.rtc;

/**
 * How the call is run, as named on the wire (startNativeRtcCall callExperience, hello
 * call_experience). STANDARD takes no s2s voice; S2S_FAST needs an audio call and a voice.
 */
public enum CallExperience {
    STANDARD("standard"),
    S2S_FAST("s2s_fast");

    public final String value;

    CallExperience(String value) {
        this.value = value;
    }
}
