/*
 * Defers a call to the picker's captureWithPermission for a stored URI, passing false when mode is
 * 0 and true for any other mode; the picker and the URI are null-checked first.
 */
package app.media;

import android.net.Uri;

import app.crash3.CrashUtils;

public final class UriResultRunnable implements Runnable {
    public final int mode;
    public final MediaPicker repository;
    public final Uri uri;

    public UriResultRunnable(MediaPicker mediaPicker, Uri uri, int i) {
        this.mode = i;
        this.repository = mediaPicker;
        this.uri = uri;
    }

    @Override
    public final void run() {
        Uri endStreamUri = this.uri;
        MediaPicker startStream = this.repository;
        switch (mode) {
            case 0:
                CrashUtils.checkParameterNotNull(startStream, "this$0");
                CrashUtils.checkParameterNotNull(endStreamUri, "$uri");
                // The mode only chooses the boolean; the URI and the picker are the same in both
                // branches.
                startStream.captureWithPermission(false, endStreamUri);
                return;
            default:
                CrashUtils.checkParameterNotNull(startStream, "this$0");
                CrashUtils.checkParameterNotNull(endStreamUri, "$uri");
                startStream.captureWithPermission(true, endStreamUri);
        }
    }
}
