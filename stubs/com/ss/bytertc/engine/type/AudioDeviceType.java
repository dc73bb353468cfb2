// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public enum AudioDeviceType {
    AUDIO_DEVICE_TYPE_UNKNOWN(-1), AUDIO_DEVICE_TYPE_RENDER_DEVICE(0), AUDIO_DEVICE_TYPE_CAPTURE_DEVICE(1);

    private final int value;

    AudioDeviceType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
