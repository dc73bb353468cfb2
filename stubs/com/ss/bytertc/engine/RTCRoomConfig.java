// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine;

import com.ss.bytertc.engine.type.ChannelProfile;

public class RTCRoomConfig {
    public ChannelProfile profile;
    public String streamId;
    public boolean isPublishAudio;
    public boolean isPublishVideo;
    public boolean isAutoSubscribeAudio;
    public boolean isAutoSubscribeVideo;

    public RTCRoomConfig(ChannelProfile profile, String streamId, boolean isPublishAudio, boolean isPublishVideo,
            boolean isAutoSubscribeAudio, boolean isAutoSubscribeVideo) {
        this.profile = profile;
        this.streamId = streamId;
        this.isPublishAudio = isPublishAudio;
        this.isPublishVideo = isPublishVideo;
        this.isAutoSubscribeAudio = isAutoSubscribeAudio;
        this.isAutoSubscribeVideo = isAutoSubscribeVideo;
    }
}
