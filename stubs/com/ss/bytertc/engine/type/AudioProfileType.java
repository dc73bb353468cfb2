// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public enum AudioProfileType {
    AUDIO_PROFILE_DEFAULT(0), AUDIO_PROFILE_FLUENT(1), AUDIO_PROFILE_STANDARD(2), AUDIO_PROFILE_HD(3), AUDIO_PROFILE_STANDARD_STEREO(4), AUDIO_PROFILE_HD_MONO(5);

    private final int value;

    AudioProfileType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
