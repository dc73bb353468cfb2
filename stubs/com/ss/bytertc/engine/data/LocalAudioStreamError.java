// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum LocalAudioStreamError {
    LOCAL_AUDIO_STREAM_ERROR_OK(0), LOCAL_AUDIO_STREAM_ERROR_FAILURE(1), LOCAL_AUDIO_STREAM_ERROR_DEVICE_NO_PERMISSION(2), LOCAL_AUDIO_STREAM_ERROR_DEVICE_BUSY(3), LOCAL_AUDIO_STREAM_ERROR_RECORD_FAILURE(4), LOCAL_AUDIO_STREAM_ERROR_ENCODE_FAILURE(5);

    private final int value;

    LocalAudioStreamError(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
