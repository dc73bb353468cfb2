// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum LocalAudioStreamState {
    LOCAL_AUDIO_STREAM_STATE_STOPPED(0), LOCAL_AUDIO_STREAM_STATE_RECORDING(1), LOCAL_AUDIO_STREAM_STATE_ENCODING(2), LOCAL_AUDIO_STREAM_STATE_FAILED(3), LOCAL_AUDIO_STREAM_STATE_MUTE(4), LOCAL_AUDIO_STREAM_STATE_UNMUTE(5);

    private final int value;

    LocalAudioStreamState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
