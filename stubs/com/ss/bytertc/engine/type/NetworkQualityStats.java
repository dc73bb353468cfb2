// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.type;

public class NetworkQualityStats {
    public String uid;
    public int txQuality;
    public int rxQuality;
    public double fractionLost;
    public int rtt;

    public NetworkQualityStats(String uid) {
        this.uid = uid;
    }
}
