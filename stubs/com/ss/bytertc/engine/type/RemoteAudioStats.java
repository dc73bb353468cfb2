// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public class RemoteAudioStats {
    public float audioLossRate;
    public int rtt;
    public int jitter;
    public int stallCount;
    public int stallDuration;
    public int frozenRate;
    public int e2eDelay;
}
