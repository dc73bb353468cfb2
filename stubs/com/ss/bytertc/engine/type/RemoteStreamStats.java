// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public class RemoteStreamStats {
    public RemoteAudioStats audioStats;
}
