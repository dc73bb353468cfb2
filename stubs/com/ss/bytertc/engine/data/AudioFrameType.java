// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum AudioFrameType {
    FRAME_TYPE_PCM16(0);

    private final int value;

    AudioFrameType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
