// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.data.StreamInfo;
import com.ss.bytertc.engine.utils.IAudioFrame;

public interface IAudioFrameObserver {
    void onRecordAudioFrame(IAudioFrame audioFrame);

    void onPlaybackAudioFrame(IAudioFrame audioFrame);

    void onRemoteUserAudioFrame(String streamId, StreamInfo streamInfo, IAudioFrame audioFrame);

    void onMixedAudioFrame(IAudioFrame audioFrame);

    void onCaptureMixedAudioFrame(IAudioFrame audioFrame);
}
