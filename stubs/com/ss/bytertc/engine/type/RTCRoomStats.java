// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public class RTCRoomStats {
    public int totalDuration;
    public int users;
    public int rtt;
    public double txLostrate;
    public double rxLostrate;
    public int txJitter;
    public int rxJitter;
}
