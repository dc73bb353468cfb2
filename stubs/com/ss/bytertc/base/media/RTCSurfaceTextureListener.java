// Stand-in for the ByteRTC (Volcengine RTC) SDK-internal class of the same name (its lambda bodies were folded
// into a project class): a plain stand-in that makes no media.
package com.ss.bytertc.base.media;

import android.graphics.SurfaceTexture;

/** Texture-view render target: the folded lambda records a new surface texture and its size. */
public class RTCSurfaceTextureListener {
    private SurfaceTexture surface;
    private long size;
    private String tag;

    public static void a(RTCSurfaceTextureListener listener, SurfaceTexture surface, long size, String tag) {
        synchronized (listener) {
            listener.surface = surface;
            listener.size = size;
            listener.tag = tag;
        }
    }
}
