// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

/** Which local stream a capture call acts on: the main (camera/microphone) or the screen stream. */
public enum StreamIndex {
    STREAM_INDEX_MAIN(0), STREAM_INDEX_SCREEN(1);

    private final int value;

    StreamIndex(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
