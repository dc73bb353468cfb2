// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public class AudioPropertiesInfo {
    /** Linear loudness, 0..255. */
    public int linearVolume;

    public AudioPropertiesInfo(int linearVolume) {
        this.linearVolume = linearVolume;
    }
}
