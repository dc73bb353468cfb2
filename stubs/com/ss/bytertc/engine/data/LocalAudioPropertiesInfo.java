// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public class LocalAudioPropertiesInfo {
    public AudioPropertiesInfo audioPropertiesInfo;

    public LocalAudioPropertiesInfo(AudioPropertiesInfo audioPropertiesInfo) {
        this.audioPropertiesInfo = audioPropertiesInfo;
    }
}
