// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public enum ConnectionState {
    CONNECTION_STATE_DISCONNECTED(1), CONNECTION_STATE_CONNECTING(2), CONNECTION_STATE_CONNECTED(3),
    CONNECTION_STATE_RECONNECTING(4), CONNECTION_STATE_RECONNECTED(5), CONNECTION_STATE_LOST(6),
    CONNECTION_STATE_FAILED(7);

    private final int value;

    ConnectionState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /** The state with this id, or null for an id the SDK does not know. */
    public static ConnectionState fromId(int id) {
        for (ConnectionState state : values()) {
            if (state.value == id) {
                return state;
            }
        }
        return null;
    }
}
