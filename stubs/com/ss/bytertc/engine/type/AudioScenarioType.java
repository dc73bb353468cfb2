// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public enum AudioScenarioType {
    MUSIC(0), HIGH_QUALITY_COMMUNICATION(1), COMMUNICATION(2), MEDIA(3), GAME_STREAMING(4), HIGH_QUALITY_CHAT(5), CHORUS(6), DEFAULT(7);

    private final int value;

    AudioScenarioType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
