package app.media;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Objects;

import app.bridge.ErrorCode;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Pair;

/** Consolidates dialog click callbacks. Behavior depends on {@code kind}. */
public final class DialogClickHandler implements android.content.DialogInterface.OnClickListener {

    /**
     * kind 0 expects target to be a MediaPicker, and any other kind expects an AppCompatActivity. A
     * target of the wrong type fails with ClassCastException when the dialog is clicked.
     */
    public final int kind; // 0 = MediaPicker capture choice, otherwise AppCompatActivity unknown-source settings
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(android.content.DialogInterface d, int which) {
        switch (this.kind) {
            case 0: { // MediaPicker capture-choice dialog
                MediaPicker picker = (MediaPicker) target;
                // Only options 0 and 1 do anything. Any other index leaves the request pending
                // until the dialog is cancelled or awaitResult times out.
                switch (which) {
                    case 0: { // image: capture
                        Pair out = picker.createCameraOutput();
                        // Completing here wakes the blocked caller with IO_ERROR at once, so it
                        // does not wait for the 120 s timeout.
                        if (out == null) {
                            picker.completeRequest(new MediaResult(null, ErrorCode.IO_ERROR, "Failed to prepare camera output", 1));
                        } else {
                            // The output file and Uri are kept on the picker so failRequest can
                            // delete the file if the capture never finishes.
                            picker.cameraFile = (File) out.getFirst();
                            picker.cameraUri = (Uri) out.getSecond();
                            android.net.Uri uri = picker.cameraUri;
                            Objects.toString(uri);
                            picker.captureWithPermission(false, uri);
                        }
                        break;
                    }
                    case 1: { // video: record
                        Pair out = picker.createVideoOutput();
                        if (out == null) {
                            picker.completeRequest(new MediaResult(null, ErrorCode.IO_ERROR, "Failed to prepare video output", 1));
                        } else {
                            picker.videoFile = (File) out.getFirst();
                            picker.videoUri = (Uri) out.getSecond();
                            android.net.Uri uri = picker.videoUri;
                            Objects.toString(uri);
                            picker.captureWithPermission(true, uri);
                        }
                        break;
                    }
                }
                break;
            }
            default: { // open unknown-source settings for this package
                AppCompatActivity activity = (AppCompatActivity) target;
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // The "package:" data Uri opens the settings page for this app only, not the list
                // of all apps.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                break;
            }
        }
    }
}
