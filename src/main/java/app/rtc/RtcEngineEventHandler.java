/*
 * Receives callbacks from the RTC engine and passes them to RtcClient. Most callbacks drop null
 * arguments and then hand a task object to client.runOnExecutor, so the client's handling runs
 * there and not on the engine's callback thread. The two audio-property reports instead replace
 * client.metrics directly with an updated VolcRtcAudioLevels copy. General engine warnings are
 * only logged.
 */
package app.rtc;

import android.os.SystemClock;
import android.util.Log;

import com.ss.bytertc.engine.IAudioSource;
import com.ss.bytertc.engine.IVideoSource;
import com.ss.bytertc.engine.data.AudioPropertiesInfo;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.LocalAudioStreamError;
import com.ss.bytertc.engine.data.LocalAudioStreamState;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteAudioState;
import com.ss.bytertc.engine.data.RemoteAudioStateChangeReason;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.handler.IRTCEngineEventHandler;
import com.ss.bytertc.engine.type.AudioDeviceType;
import com.ss.bytertc.engine.type.FirstFramePlayState;
import com.ss.bytertc.engine.type.LocalVideoStreamError;
import com.ss.bytertc.engine.type.LocalVideoStreamState;
import com.ss.bytertc.engine.type.RtcUser;

import app.webview2.BridgeTask;
import app.webview2.RtcCallbackTask;
import app.bridge.BridgeActionTask;
import app.bridge.MediaSelectionSupplier;

public final class RtcEngineEventHandler extends IRTCEngineEventHandler {
    public final RtcClient client;

    public RtcEngineEventHandler(RtcClient rtcClient) {
        this.client = rtcClient;
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onWarning(int warn) {
        // Only logged: no task is posted and no event is emitted.
        Log.w("VolcRtcClient", "rtc engine warning: " + warn);
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onError(int error) {
        RtcClient rtcClient = this.client;
        rtcClient.runOnExecutor(new MediaSelectionSupplier(rtcClient, error, 1));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onAudioDeviceWarning(String deviceID, AudioDeviceType deviceType, int warning) {
        RtcClient rtcClient = this.client;
        rtcClient.runOnExecutor(new EngineDeviceTask(rtcClient, deviceType, warning, deviceID));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onLocalAudioPropertiesReport(LocalAudioPropertiesInfo[] infos) {
        if (infos != null) {
            // Only the first report entry is used. A null or empty array, or an entry without
            // audioPropertiesInfo, leaves metrics unchanged.
            LocalAudioPropertiesInfo localAudioPropertiesInfo = infos.length == 0 ? null : infos[0];
            if (localAudioPropertiesInfo != null) {
                AudioPropertiesInfo audioPropertiesInfo = localAudioPropertiesInfo.audioPropertiesInfo;
                if (audioPropertiesInfo != null) {
                    RtcClient rtcClient = this.client;
                    VolcRtcAudioLevels levels = rtcClient.metrics;
                    // Mask 54 keeps the other fields of levels, so only the local linear volume
                    // and the wall-clock timestamp change. The remote level, total volume, update
                    // sequence and elapsed time stay as they were.
                    rtcClient.metrics = VolcRtcAudioLevels.copy$default(levels, audioPropertiesInfo.linearVolume, 0, 0, System.currentTimeMillis(), 0L, 0L, 54);
                }
            }
        }
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onRemoteAudioPropertiesReport(RemoteAudioPropertiesInfo[] infos, int totalRemoteVolume) {
        // The remote level starts at 0, so a null or empty report still updates metrics and
        // records silence.
        int i2 = 0;
        if (infos != null) {
            RemoteAudioPropertiesInfo remoteAudioPropertiesInfo = infos.length == 0 ? null : infos[0];
            if (remoteAudioPropertiesInfo != null) {
                AudioPropertiesInfo audioPropertiesInfo = remoteAudioPropertiesInfo.audioPropertiesInfo;
                if (audioPropertiesInfo != null) {
                    i2 = audioPropertiesInfo.linearVolume;
                }
            }
        }
        RtcClient rtcClient = this.client;
        VolcRtcAudioLevels levels = rtcClient.metrics;
        // Mask 1 keeps only the local level. The remote level, total volume, timestamp, sequence
        // and elapsed time are all replaced, and the sequence goes up by one per report. Example:
        // sequence 7, empty infos and total 40 give remote level 0, total 40, sequence 8 and the
        // current elapsedRealtime.
        rtcClient.metrics = VolcRtcAudioLevels.copy$default(levels, 0, i2, totalRemoteVolume, System.currentTimeMillis(), levels.remoteUpdateSequence + 1L, SystemClock.elapsedRealtime(), 1);
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onLocalAudioStateChanged(IAudioSource source, LocalAudioStreamState state, LocalAudioStreamError error) {
        if (state == null) {
            return;
        }
        RtcClient rtcClient = this.client;
        // Audio state uses BridgeTask kind 10. The video callback below uses kind 11 with the same
        // argument order.
        rtcClient.runOnExecutor(new BridgeTask(error, rtcClient, state, 10));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onLocalVideoStateChanged(IVideoSource videoDevice, LocalVideoStreamState state, LocalVideoStreamError error) {
        if (state == null) {
            return;
        }
        RtcClient rtcClient = this.client;
        rtcClient.runOnExecutor(new BridgeTask(error, rtcClient, state, 11));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onFirstLocalVideoFrameCaptured(IVideoSource source, VideoFrameInfo info) {
        if (info == null) {
            return;
        }
        RtcClient rtcClient = this.client;
        rtcClient.runOnExecutor(new RtcCallbackTask(rtcClient, 19, info));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onAudioRouteChanged(AudioRoute route) {
        if (route == null) {
            return;
        }
        RtcClient rtcClient = this.client;
        rtcClient.runOnExecutor(new RtcCallbackTask(rtcClient, 18, route));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onConnectionStateChanged(int state, int reason) {
        RtcClient rtcClient = this.client;
        // This is posted even for state ids the engine enum does not know, because
        // ConnectionStateTask labels those itself.
        rtcClient.runOnExecutor(new ConnectionStateTask(state, rtcClient, reason));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onFirstRemoteAudioFrame(String roomId, StreamInfo info) {
        if (info == null) {
            return;
        }
        // The stream key tries info.streamId, then roomId, then an empty string. The user and room
        // ids fall back to empty strings, so RtcRemoteAudioInfo never receives nulls.
        String str = info.streamId;
        if (str == null && (str = roomId) == null) {
            str = "";
        }
        String str2 = info.userId;
        if (str2 == null) {
            str2 = "";
        }
        String str3 = info.roomId;
        String str4 = str3 != null ? str3 : "";
        RtcClient rtcClient = this.client;
        rtcClient.runOnExecutor(new RtcCallbackTask(rtcClient, 20, new RtcRemoteAudioInfo(str, str2, str4)));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onAudioFramePlayStateChanged(String roomId, StreamInfo info, RtcUser userInfo, FirstFramePlayState playState) {
        if (info == null) {
            return;
        }
        // Unlike onFirstRemoteAudioFrame, roomId is tried before info.streamId here, so the key
        // passed on is the room id whenever the engine supplies one.
        String str = roomId;
        if (str == null) {
            str = info.streamId;
        }
        String streamId = str == null ? "" : str;
        // The play-state check comes after the key is built, but it still returns before anything
        // is posted.
        if (playState == null) {
            return;
        }
        RtcClient rtcClient = this.client;
        rtcClient.runOnExecutor(new BridgeActionTask(rtcClient, streamId, info, playState));
    }

    @Override // com.ss.bytertc.engine.handler.IRTCEngineEventHandler
    public final void onRemoteAudioStateChanged(String roomId, StreamInfo info, RemoteAudioState state, RemoteAudioStateChangeReason reason) {
        if (info == null) {
            return;
        }
        // The key follows the same rule as onAudioFramePlayStateChanged. A null state or reason
        // drops the callback without posting anything.
        String str = roomId;
        if (str == null) {
            str = info.streamId;
        }
        String streamId = str == null ? "" : str;
        if (state == null) {
            return;
        }
        if (reason == null) {
            return;
        }
        RtcClient rtcClient = this.client;
        // Kind 0 selects the RtcClient path of RemoteAudioStateTask, which casts its arguments in
        // this order: client, key, StreamInfo, state, reason.
        rtcClient.runOnExecutor(new RemoteAudioStateTask(rtcClient, streamId, info, state, reason, 0));
    }
}
