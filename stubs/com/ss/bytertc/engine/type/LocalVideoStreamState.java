// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public enum LocalVideoStreamState {
    LOCAL_VIDEO_STREAM_STATE_STOPPED(0), LOCAL_VIDEO_STREAM_STATE_RECORDING(1), LOCAL_VIDEO_STREAM_STATE_ENCODING(2), LOCAL_VIDEO_STREAM_STATE_FAILED(3);

    private final int value;

    LocalVideoStreamState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
