// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public class RemoteAudioPropertiesInfo {
    public StreamInfo streamInfo;
    public AudioPropertiesInfo audioPropertiesInfo;

    public RemoteAudioPropertiesInfo(StreamInfo streamInfo, AudioPropertiesInfo audioPropertiesInfo) {
        this.streamInfo = streamInfo;
        this.audioPropertiesInfo = audioPropertiesInfo;
    }
}
