// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum RemoteAudioState {
    REMOTE_AUDIO_STATE_STOPPED(0), REMOTE_AUDIO_STATE_STARTING(1), REMOTE_AUDIO_STATE_DECODING(2), REMOTE_AUDIO_STATE_FROZEN(3), REMOTE_AUDIO_STATE_FAILED(4);

    private final int value;

    RemoteAudioState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
