// Stand-in for the ByteRTC (Volcengine RTC) SDK-internal class of the same name (its lambda bodies were folded
// into a project class): a plain stand-in that makes no media.
package com.ss.bytertc.engine.mediaio;

import android.view.SurfaceView;

/** Surface renderer: the folded lambda attaches the view to draw on. */
public class SurfaceEglRender {
    private SurfaceView view;

    public static void i(SurfaceEglRender render, SurfaceView view) {
        synchronized (render) {
            render.view = view;
        }
    }
}
