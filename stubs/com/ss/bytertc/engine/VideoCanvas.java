// Stand-in for the ByteRTC (Volcengine RTC) SDK class of the same name: a plain stand-in that makes no media.
package com.ss.bytertc.engine;

import android.view.View;

public class VideoCanvas {
    public View renderView;
    public int renderMode;
}
