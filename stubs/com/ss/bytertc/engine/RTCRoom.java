// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
// Rooms of the same app id and room id in this process see each other: a join, a leave and an audio
// publish of one member reach the others' room handlers, as the SDK's signalling would deliver them.
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.RemoteAudioState;
import com.ss.bytertc.engine.data.RemoteAudioStateChangeReason;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler;
import com.ss.bytertc.engine.type.LocalAudioStats;
import com.ss.bytertc.engine.type.LocalStreamStats;
import com.ss.bytertc.engine.type.LocalVideoStats;
import com.ss.bytertc.engine.type.RTCRoomStats;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class RTCRoom {
    /** Joined members by "appId/roomId", shared by every engine of the process. */
    private static final Map<String, List<RTCRoom>> MEMBERS = new HashMap<>();
    private static final int STATS_INTERVAL_MS = 2000;
    private static final int LEAVE_REASON_QUIT = 0;

    private final RTCEngine engine;
    private final String roomId;
    private IRTCRoomEventHandler handler;
    private String token;
    private UserInfo user;
    private RTCRoomConfig config;
    private boolean joined;
    private boolean audioPublished;
    private boolean videoPublished;
    private long joinedAtMs;
    private ScheduledFuture<?> statsTask;

    RTCRoom(RTCEngine engine, String roomId) {
        this.engine = engine;
        this.roomId = roomId;
    }

    private String key() {
        return engine.appId + "/" + roomId;
    }

    private String streamId() {
        return config != null && config.streamId != null && !config.streamId.isEmpty() ? config.streamId : user.uid;
    }

    private StreamInfo streamInfo() {
        return new StreamInfo(roomId, user.uid, streamId());
    }

    private void post(Consumer<IRTCRoomEventHandler> callback) {
        engine.post(() -> {
            IRTCRoomEventHandler current;
            synchronized (RTCRoom.this) {
                current = handler;
            }
            if (current != null) {
                callback.accept(current);
            }
        });
    }

    public synchronized int setRTCRoomEventHandler(IRTCRoomEventHandler handler) {
        this.handler = handler;
        return 0;
    }

    /**
     * Joins the room: -1 for a missing token, user id or config, -2 when already joined. On success the
     * room reports state 0, then each member already there, then their published audio.
     */
    public int joinRoom(String token, UserInfo userInfo, boolean userVisibility, RTCRoomConfig roomConfig) {
        List<RTCRoom> others;
        synchronized (MEMBERS) {
            synchronized (this) {
                if (token == null || token.isEmpty() || userInfo == null || userInfo.uid == null
                        || userInfo.uid.isEmpty() || roomConfig == null) {
                    return -1;
                }
                if (joined) {
                    return -2;
                }
                this.token = token;
                this.user = userInfo;
                this.config = roomConfig;
                this.joined = true;
                this.joinedAtMs = SystemClock.elapsedRealtime();
            }
            List<RTCRoom> members = MEMBERS.computeIfAbsent(key(), k -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        post(h -> {
            h.onRoomStateChanged(roomId, userInfo.uid, 0, "{\"elapsed\":0}");
            engine.handler.onConnectionStateChanged(3, 0);
        });
        for (RTCRoom other : others) {
            UserInfo otherUser = other.user;
            post(h -> h.onUserJoined(otherUser));
            if (other.isAudioPublished()) {
                remoteAudio(other.streamInfo(), true, RemoteAudioStateChangeReason.REMOTE_AUDIO_STATE_CHANGE_REASON_REMOTE_UNMUTED);
            }
            if (userVisibility) {
                other.post(h -> h.onUserJoined(userInfo));
            }
        }
        synchronized (this) {
            statsTask = engine.callbackThread.scheduleAtFixedRate(this::reportStats, STATS_INTERVAL_MS,
                    STATS_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    /**
     * A remote member's audio stream appeared or went away: the room hears of the publish, and when
     * the room subscribes audio automatically the engine reports the remote audio state (STARTING
     * on subscribe, STOPPED on removal; no frames follow, as no media is made).
     */
    private void remoteAudio(StreamInfo info, boolean published, RemoteAudioStateChangeReason reason) {
        post(h -> h.onUserPublishStreamAudio(info.streamId, info, published));
        boolean subscribe;
        synchronized (this) {
            subscribe = joined && config != null && config.isAutoSubscribeAudio;
        }
        if (subscribe) {
            RemoteAudioState state = published ? RemoteAudioState.REMOTE_AUDIO_STATE_STARTING
                    : RemoteAudioState.REMOTE_AUDIO_STATE_STOPPED;
            engine.post(() -> engine.handler.onRemoteAudioStateChanged(info.streamId, info, state, reason));
        }
    }

    private synchronized boolean isAudioPublished() {
        return joined && audioPublished;
    }

    private List<RTCRoom> others() {
        synchronized (MEMBERS) {
            List<RTCRoom> members = MEMBERS.get(key());
            List<RTCRoom> others = members == null ? new ArrayList<>() : new ArrayList<>(members);
            others.remove(this);
            return others;
        }
    }

    /** The published audio streams of the other members, for the engine's volume report. */
    List<StreamInfo> remoteAudioStreams() {
        List<StreamInfo> streams = new ArrayList<>();
        if (!joined) {
            return streams;
        }
        for (RTCRoom other : others()) {
            if (other.isAudioPublished()) {
                streams.add(other.streamInfo());
            }
        }
        return streams;
    }

    private void reportStats() {
        RTCRoomStats stats = roomStats();
        post(h -> h.onRoomStats(stats));
        LocalStreamStats local = new LocalStreamStats();
        synchronized (this) {
            if (!audioPublished && !videoPublished) {
                return;
            }
            local.audioStats = audioPublished ? new LocalAudioStats() : null;
            local.videoStats = videoPublished ? new LocalVideoStats() : null;
        }
        StreamInfo info = streamInfo();
        post(h -> h.onLocalStreamStats(info.streamId, info, local));
    }

    private RTCRoomStats roomStats() {
        RTCRoomStats stats = new RTCRoomStats();
        synchronized (this) {
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAtMs) / 1000L);
        }
        stats.users = others().size() + 1;
        return stats;
    }

    /** Starts or stops sending the microphone stream; the other members hear of it. */
    public int publishStreamAudio(boolean publish) {
        synchronized (this) {
            if (!joined) {
                return -1;
            }
            if (audioPublished == publish) {
                return 0;
            }
            audioPublished = publish;
        }
        StreamInfo info = streamInfo();
        RemoteAudioStateChangeReason reason = publish ? RemoteAudioStateChangeReason.REMOTE_AUDIO_STATE_CHANGE_REASON_REMOTE_UNMUTED
                : RemoteAudioStateChangeReason.REMOTE_AUDIO_STATE_CHANGE_REASON_REMOTE_MUTED;
        for (RTCRoom other : others()) {
            other.remoteAudio(info, publish, reason);
        }
        return 0;
    }

    public synchronized int publishStreamVideo(boolean publish) {
        if (!joined) {
            return -1;
        }
        videoPublished = publish;
        return 0;
    }

    public synchronized int updateToken(String newToken) {
        if (!joined || newToken == null || newToken.isEmpty()) {
            return -1;
        }
        token = newToken;
        return 0;
    }

    /** Leaves the room: the other members see the user leave, this room gets onLeaveRoom with its stats. */
    public int leaveRoom() {
        RTCRoomStats stats;
        synchronized (MEMBERS) {
            synchronized (this) {
                if (!joined) {
                    return 0;
                }
            }
            stats = roomStats();
            List<RTCRoom> members = MEMBERS.get(key());
            if (members != null) {
                members.remove(this);
                if (members.isEmpty()) {
                    MEMBERS.remove(key());
                }
            }
        }
        boolean wasPublishing;
        String uid;
        synchronized (this) {
            wasPublishing = audioPublished;
            uid = user.uid;
            joined = false;
            audioPublished = false;
            videoPublished = false;
            if (statsTask != null) {
                statsTask.cancel(false);
                statsTask = null;
            }
        }
        StreamInfo info = new StreamInfo(roomId, uid, streamId());
        for (RTCRoom other : others()) {
            if (wasPublishing) {
                other.remoteAudio(info, false, RemoteAudioStateChangeReason.REMOTE_AUDIO_STATE_CHANGE_REASON_REMOTE_OFFLINE);
            }
            other.post(h -> h.onUserLeave(uid, LEAVE_REASON_QUIT));
        }
        post(h -> h.onLeaveRoom(stats));
        return 0;
    }

    public void destroy() {
        leaveRoom();
        synchronized (this) {
            handler = null;
        }
        engine.removeRoom(this);
    }
}
