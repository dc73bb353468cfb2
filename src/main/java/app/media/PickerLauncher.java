/*
 * Starts one step of the media picker flow on whatever thread runs it: a capture-type dialog or
 * one of three picker launches, each built from a PickVisualMediaRequest. Any Exception while
 * showing or launching becomes an IO_ERROR MediaResult carrying the exception's message, so the
 * pending request is answered instead of being left open.
 */
package app.media;

import android.app.AlertDialog;

import androidx.activity.result.PickVisualMediaRequestKt;
import androidx.activity.result.contract.ActivityResultContracts;

import app.bridge.ErrorCode;

import app.crash3.CrashUtils;

/**
 * Runs one launch step chosen by mode: 0 shows the capture-type dialog, 1 launches
 * recordVideoLauncher, 2 launches pickImageLauncher, and any other value launches
 * takePictureLauncher (the multiple-pick launcher).
 */
public final class PickerLauncher implements Runnable {
    /**
     * mode is read only in run, and every value outside 0 to 2 takes the default branch.
     */
    public final int mode;
    public final MediaPicker repository;

    public PickerLauncher(MediaPicker mediaPicker, int i) {
        this.mode = i;
        this.repository = mediaPicker;
    }

    @Override
    public final void run() {
        // The image-only filter serves mode 2 and the default branch; mode 1 builds its own
        // request for images and videos.
        ActivityResultContracts.PickVisualMedia.ImageOnly mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
        MediaPicker startExperience = this.repository;

        switch (mode) {
            case 0:
                CrashUtils.checkParameterNotNull(startExperience, "this$0");
                try {
                    // The dialog lists two choices whose clicks go to DialogClickHandler with the
                    // picker, and cancelling the dialog is routed to DialogCancelHandler.
                    new AlertDialog.Builder(startExperience.activity).setTitle("选择拍摄类型").setItems((CharSequence[]) new String[]{"拍照", "录像"}, new DialogClickHandler(0, startExperience)).setOnCancelListener(new DialogCancelHandler(startExperience)).show();
                } catch (Exception exception) {
                    ErrorCode error = ErrorCode.IO_ERROR;
                    // The exception message is appended as it is, so an exception with no message
                    // yields text ending in null.
                    String msg = "Failed to show capture dialog: " + exception.getMessage();
                    CrashUtils.checkParameterNotNull(msg, "message");
                    startExperience.completeRequest(new MediaResult(null, error, msg, 1));
                }
                return;
            case 1:
                CrashUtils.checkParameterNotNull(startExperience, "this$0");
                try {
                    startExperience.recordVideoLauncher.launch(PickVisualMediaRequestKt.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE));
                } catch (Exception exception) {
                    ErrorCode error = ErrorCode.IO_ERROR;
                    String msg = "Failed to launch picker: " + exception.getMessage();
                    CrashUtils.checkParameterNotNull(msg, "message");
                    startExperience.completeRequest(new MediaResult(null, error, msg, 1));
                }
                return;
            case 2:
                CrashUtils.checkParameterNotNull(startExperience, "this$0");
                try {
                    startExperience.pickImageLauncher.launch(PickVisualMediaRequestKt.PickVisualMediaRequest(mediaType));
                } catch (Exception exception) {
                    ErrorCode error = ErrorCode.IO_ERROR;
                    String msg = "Failed to launch picker: " + exception.getMessage();
                    CrashUtils.checkParameterNotNull(msg, "message");
                    startExperience.completeRequest(new MediaResult(null, error, msg, 1));
                }
                return;
            default:
                CrashUtils.checkParameterNotNull(startExperience, "this$0");
                try {
                    startExperience.takePictureLauncher.launch(PickVisualMediaRequestKt.PickVisualMediaRequest(mediaType));
                } catch (Exception exception) {
                    ErrorCode error = ErrorCode.IO_ERROR;
                    String msg = "Failed to launch picker: " + exception.getMessage();
                    CrashUtils.checkParameterNotNull(msg, "message");
                    // A failure here is answered with completeBatchRequest rather than
                    // completeRequest, matching the result path of the launcher used in this
                    // branch.
                    startExperience.completeBatchRequest(new MediaResult(null, error, msg, 1));
                }
                return;
        }
    }
}
