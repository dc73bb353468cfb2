/*
 * Receives room callbacks from the RTC engine and turns each into a task object that it hands to
 * the client's runOnExecutor; no callback acts on the client directly. Callbacks whose needed
 * payload is null are dropped without a task. The RtcClient given at construction is held for the
 * forwarder's lifetime and receives every task.
 */
package app.rtc;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import com.ss.bytertc.engine.UserInfo;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;
import com.ss.bytertc.engine.type.NetworkQualityStats;
import com.ss.bytertc.engine.type.RTCRoomStats;
import com.ss.bytertc.engine.type.RemoteAudioStats;
import com.ss.bytertc.engine.type.RemoteStreamStats;

import app.webview2.BridgeTask;
import app.webview2.RtcCallbackTask;

import java.util.List;

public final class RoomEventForwarder extends IRTCRoomEventHandler {
    public final RtcClient room;

    public RoomEventForwarder(RtcClient rtcClient) {
        this.room = rtcClient;
    }

    /**
     * The room stats are ignored here; leaving only schedules a TimeoutCheckTask on the client.
     */
    public final void onLeaveRoom(RTCRoomStats roomStats) {
        RtcClient rtcClient = this.room;
        rtcClient.runOnExecutor(new TimeoutCheckTask(rtcClient, 2));
    }

    public final void onLocalStreamStats(String id, StreamInfo streamInfo, LocalStreamStats localStreamStats) {
        // Nothing is forwarded without a stats object. Its audio and video parts are passed on
        // unchecked, so either may be null inside the task.
        if (localStreamStats != null) {
            LocalAudioStats localAudioStats = localStreamStats.audioStats;
            LocalVideoStats localVideoStats = localStreamStats.videoStats;
            RtcClient rtcClient = this.room;
            rtcClient.runOnExecutor(new BridgeTask(localAudioStats, rtcClient, localVideoStats, 12));
        }
    }

    public final void onNetworkQuality(NetworkQualityStats networkQualityStats, NetworkQualityStats[] networkQualityStatsArr) {
        if (networkQualityStats != null) {
            // A null array of peer stats becomes an empty list, so the task always gets a list.
            // The local quality stats, however, must be present.
            List statsList = networkQualityStatsArr != null ? ArraysKt.toList(networkQualityStatsArr) : CollectionsKt.emptyList();
            RtcClient rtcClient = this.room;
            rtcClient.runOnExecutor(new BridgeTask(networkQualityStats, statsList, rtcClient, 13));
        }
    }

    /**
     * Only the audio part of the remote stats is forwarded, keyed by the id argument. An event
     * with no stats, or stats without audio, is dropped.
     */
    public final void onRemoteStreamStats(String id, StreamInfo streamInfo, RemoteStreamStats remoteStreamStats) {
        RemoteAudioStats remoteAudioStats = null;
        if (remoteStreamStats != null) {
            remoteAudioStats = remoteStreamStats.audioStats;
        }
        if (remoteAudioStats != null) {
            RtcClient rtcClient = this.room;
            rtcClient.runOnExecutor(new BridgeTask(remoteAudioStats, rtcClient, id, 14));
        }
    }

    public final void onRoomStateChanged(String roomId, String userId, int state, String extraInfo) {
        RtcClient rtcClient = this.room;
        // All four values pass through unchanged, including the state as a raw int.
        rtcClient.runOnExecutor(new JoinStateTask(rtcClient, roomId, userId, state, extraInfo));
    }

    public final void onRoomStats(RTCRoomStats roomStats) {
        if (roomStats != null) {
            RtcClient rtcClient = this.room;
            rtcClient.runOnExecutor(new RtcCallbackTask(roomStats, 22, rtcClient));
        }
    }

    public final void onUserJoined(UserInfo userInfo) {
        String uid = null;
        if (userInfo != null) {
            uid = userInfo.uid;
        }
        // A join with no user info or no uid produces no task.
        if (uid != null) {
            RtcClient rtcClient = this.room;
            rtcClient.runOnExecutor(new RtcCallbackTask(rtcClient, 23, uid));
        }
    }

    public final void onUserLeave(String userId, int reason) {
        RtcClient rtcClient = this.room;
        // Kind 0 selects UserLeaveTask's leave branch, with the user id as its input and the leave
        // reason as its code.
        rtcClient.runOnExecutor(new UserLeaveTask(rtcClient, userId, reason, 0));
    }

    public final void onUserPublishStreamAudio(String uid, StreamInfo streamInfo, boolean published) {
        if (streamInfo != null) {
            String streamId = streamInfo.streamId;
            if (streamId != null) {
                // The owner falls back in order: the stream's userId, then the callback uid, then
                // the empty string. For example, a stream userId of null with a uid of "u1" gives
                // "u1". A stream with no id is dropped.
                String userId = streamInfo.userId;
                if (userId == null) {
                    if (uid == null) {
                        uid = "";
                    }
                    userId = uid;
                }
                RtcClient rtcClient = this.room;
                rtcClient.runOnExecutor(new RtcCallEndTask(published, rtcClient, streamId, userId));
            }
        }
    }
}
