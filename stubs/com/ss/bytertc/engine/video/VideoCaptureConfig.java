// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.video;

public class VideoCaptureConfig {
    public int width;
    public int height;
    public int frameRate;

    public VideoCaptureConfig(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }
}
