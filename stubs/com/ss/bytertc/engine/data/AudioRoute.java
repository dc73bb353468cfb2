// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum AudioRoute {
    AUDIO_ROUTE_DEFAULT(-1), AUDIO_ROUTE_HEADSET(1), AUDIO_ROUTE_EARPIECE(2), AUDIO_ROUTE_SPEAKERPHONE(3), AUDIO_ROUTE_HEADSET_BLUETOOTH(4), AUDIO_ROUTE_HEADSET_USB(5);

    private final int value;

    AudioRoute(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
