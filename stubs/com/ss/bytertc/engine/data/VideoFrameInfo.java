// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine.data;

public class VideoFrameInfo {
    public int width;
    public int height;

    public VideoFrameInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
