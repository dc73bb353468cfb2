// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum AudioFrameCallbackMethod {
    AUDIO_FRAME_CALLBACK_RECORD(0), AUDIO_FRAME_CALLBACK_PLAYBACK(1), AUDIO_FRAME_CALLBACK_MIXED(2), AUDIO_FRAME_CALLBACK_REMOTE_USER(3);

    private final int value;

    AudioFrameCallbackMethod(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
