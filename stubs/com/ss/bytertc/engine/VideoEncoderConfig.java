// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine;

public class VideoEncoderConfig {
    public int width;
    public int height;
    public int frameRate;
    public int maxBitrate;
    public int minBitrate;

    public VideoEncoderConfig(int width, int height, int frameRate, int maxBitrate, int minBitrate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
    }
}
