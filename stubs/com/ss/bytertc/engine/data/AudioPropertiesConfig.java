// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

/** Audio volume report settings: the report interval in ms (<= 0 turns the report off). */
public class AudioPropertiesConfig {
    public int interval;
    public boolean enableSpectrum;
    public boolean enableVad;

    public AudioPropertiesConfig(int interval, boolean enableSpectrum, boolean enableVad) {
        this.interval = interval;
        this.enableSpectrum = enableSpectrum;
        this.enableVad = enableVad;
    }
}
