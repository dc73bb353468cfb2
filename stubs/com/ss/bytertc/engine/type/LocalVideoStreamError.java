// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public enum LocalVideoStreamError {
    LOCAL_VIDEO_STREAM_ERROR_OK(0), LOCAL_VIDEO_STREAM_ERROR_FAILURE(1), LOCAL_VIDEO_STREAM_ERROR_DEVICE_NO_PERMISSION(2), LOCAL_VIDEO_STREAM_ERROR_DEVICE_BUSY(3), LOCAL_VIDEO_STREAM_ERROR_DEVICE_NOT_FOUND(4), LOCAL_VIDEO_STREAM_ERROR_CAPTURE_FAILURE(5), LOCAL_VIDEO_STREAM_ERROR_ENCODE_FAILURE(6);

    private final int value;

    LocalVideoStreamError(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
