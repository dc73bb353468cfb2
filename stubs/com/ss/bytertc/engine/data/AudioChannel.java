// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum AudioChannel {
    AUDIO_CHANNEL_AUTO(-1), AUDIO_CHANNEL_MONO(1), AUDIO_CHANNEL_STEREO(2);

    private final int value;

    AudioChannel(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
