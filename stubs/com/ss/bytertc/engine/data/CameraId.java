// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum CameraId {
    CAMERA_ID_FRONT(0), CAMERA_ID_BACK(1), CAMERA_ID_EXTERNAL(2);

    private final int value;

    CameraId(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
