// Stand-in for the ByteRTC (Volcengine RTC) SDK-internal class of the same name (its lambda bodies were folded
// into a project class): a plain stand-in that makes no media.
package com.ss.bytertc.base.media.screen;

import android.media.projection.MediaProjection;

/** Screen-audio capture: the folded lambda hands it the granted projection. */
public class ScreenAudioCaptureAndroidManager {
    private MediaProjection projection;

    public static void a(ScreenAudioCaptureAndroidManager manager, MediaProjection projection) {
        synchronized (manager) {
            manager.projection = projection;
        }
    }
}
