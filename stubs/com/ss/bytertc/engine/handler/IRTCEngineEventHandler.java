// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.handler;

import com.ss.bytertc.engine.IAudioSource;
import com.ss.bytertc.engine.IVideoSource;
import com.ss.bytertc.engine.data.AudioRoute;
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo;
import com.ss.bytertc.engine.data.LocalAudioStreamError;
import com.ss.bytertc.engine.data.LocalAudioStreamState;
import com.ss.bytertc.engine.data.RemoteAudioPropertiesInfo;
import com.ss.bytertc.engine.data.RemoteAudioState;
import com.ss.bytertc.engine.data.RemoteAudioStateChangeReason;
import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.data.VideoFrameInfo;
import com.ss.bytertc.engine.type.AudioDeviceType;
import com.ss.bytertc.engine.type.FirstFramePlayState;
import com.ss.bytertc.engine.type.LocalVideoStreamError;
import com.ss.bytertc.engine.type.LocalVideoStreamState;
import com.ss.bytertc.engine.type.RtcUser;

/** Engine-wide callbacks. Every method does nothing unless overridden. */
public abstract class IRTCEngineEventHandler {
    public void onWarning(int warn) {
    }

    public void onError(int err) {
    }

    public void onAudioDeviceWarning(String deviceId, AudioDeviceType deviceType, int deviceWarning) {
    }

    public void onLocalAudioPropertiesReport(LocalAudioPropertiesInfo[] audioPropertiesInfos) {
    }

    public void onRemoteAudioPropertiesReport(RemoteAudioPropertiesInfo[] audioPropertiesInfos, int totalRemoteVolume) {
    }

    public void onLocalAudioStateChanged(IAudioSource audioSource, LocalAudioStreamState state, LocalAudioStreamError error) {
    }

    public void onLocalVideoStateChanged(IVideoSource videoSource, LocalVideoStreamState state, LocalVideoStreamError error) {
    }

    public void onFirstLocalVideoFrameCaptured(IVideoSource videoSource, VideoFrameInfo frameInfo) {
    }

    public void onAudioRouteChanged(AudioRoute route) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onFirstRemoteAudioFrame(String streamId, StreamInfo streamInfo) {
    }

    public void onAudioFramePlayStateChanged(String streamId, StreamInfo streamInfo, RtcUser user, FirstFramePlayState state) {
    }

    public void onRemoteAudioStateChanged(String streamId, StreamInfo streamInfo, RemoteAudioState state,
            RemoteAudioStateChangeReason reason) {
    }
}
