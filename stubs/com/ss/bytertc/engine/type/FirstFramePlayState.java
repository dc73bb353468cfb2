// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public enum FirstFramePlayState {
    FIRST_FRAME_PLAY_STATE_PLAYING(0), FIRST_FRAME_PLAY_STATE_PLAY(1), FIRST_FRAME_PLAY_STATE_END(2);

    private final int value;

    FirstFramePlayState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
