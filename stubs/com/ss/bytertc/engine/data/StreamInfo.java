// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

/** Identifies one published stream of a room. */
public class StreamInfo {
    public String streamId;
    public String userId;
    public String roomId;

    public StreamInfo() {
    }

    public StreamInfo(String roomId, String userId, String streamId) {
        this.roomId = roomId;
        this.userId = userId;
        this.streamId = streamId;
    }
}
