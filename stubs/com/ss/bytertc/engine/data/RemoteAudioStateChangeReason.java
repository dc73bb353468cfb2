// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public enum RemoteAudioStateChangeReason {
    REMOTE_AUDIO_STATE_CHANGE_REASON_INTERNAL(0), REMOTE_AUDIO_STATE_CHANGE_REASON_NETWORK_CONGESTION(1), REMOTE_AUDIO_STATE_CHANGE_REASON_NETWORK_RECOVERY(2), REMOTE_AUDIO_STATE_CHANGE_REASON_LOCAL_MUTED(3), REMOTE_AUDIO_STATE_CHANGE_REASON_LOCAL_UNMUTED(4), REMOTE_AUDIO_STATE_CHANGE_REASON_REMOTE_MUTED(5), REMOTE_AUDIO_STATE_CHANGE_REASON_REMOTE_UNMUTED(6), REMOTE_AUDIO_STATE_CHANGE_REASON_REMOTE_OFFLINE(7);

    private final int value;

    RemoteAudioStateChangeReason(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
