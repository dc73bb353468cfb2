// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public class LocalVideoStats {
    public float sentFrameRate;
    public float sentKBitrate;
    public int rtt;
    public float videoLossRate;
    public int encodedFrameWidth;
    public int encodedFrameHeight;
    public int encoderOutputFrameRate;
}
