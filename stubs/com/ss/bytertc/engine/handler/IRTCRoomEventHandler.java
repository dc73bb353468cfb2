// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.NetworkQualityStats;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RemoteStreamStats;

/** Room callbacks. Every method does nothing unless overridden. */
public abstract class IRTCRoomEventHandler {
    /** state 0 is a successful join; a negative state is a join error. */
    public void onRoomStateChanged(String roomId, String uid, int state, String extraInfo) {
    }

    public void onLeaveRoom(RTCRoomStats stats) {
    }

    public void onRoomStats(RTCRoomStats stats) {
    }

    public void onLocalStreamStats(String streamId, StreamInfo streamInfo, LocalStreamStats stats) {
    }

    public void onRemoteStreamStats(String streamId, StreamInfo streamInfo, RemoteStreamStats stats) {
    }

    public void onNetworkQuality(NetworkQualityStats localQuality, NetworkQualityStats[] remoteQualities) {
    }

    public void onUserJoined(UserInfo userInfo) {
    }

    public void onUserLeave(String uid, int reason) {
    }

    public void onUserPublishStreamAudio(String streamId, StreamInfo streamInfo, boolean isPublish) {
    }
}
