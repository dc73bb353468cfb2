/*
 * Runs a media request on a MediaBridge's shared picker, with an integer kind choosing which
 * request. Each flow first asks the picker to start a request; a null pending request means one is
 * already active and yields a BUSY result. Otherwise the picker UI is posted to the activity's UI
 * thread and the result comes from awaitResult on that pending request. The video and camera flows
 * first create an output file and Uri and store them on the picker. If that creation fails, they
 * release the pending request and return IO_ERROR.
 */
package app.bridge;

import android.net.Uri;

import java.io.File;
import java.util.Objects;

import app.media.MediaPicker;
import app.media.MediaResult;
import app.media.PendingRequest;
import app.media.PickerLauncher;
import app.media.RequestType;
import app.media.UriResultRunnable;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Pair;

public final class MediaRequestSupplier extends Lambda implements Function0 {
    /**
     * 0 captures media, 1 picks, 2 picks media, 3 records video and any other value opens the
     * camera.
     */
    public final int kind;
    public final MediaBridge handler;

    public MediaRequestSupplier(MediaBridge mediaBridge, int kind) {
        super(0);
        this.kind = kind;
        this.handler = mediaBridge;
    }

    @Override
    public final Object invoke() {
        // Every case calls requestMedia, which switches on kind again, so a new kind needs
        // handling there.
        switch (this.kind) {
            case 0:
                return requestMedia();
            case 1:
                return requestMedia();
            case 2:
                return requestMedia();
            case 3:
                return requestMedia();
            default:
                return requestMedia();
        }
    }

    public final MediaResult requestMedia() {
        MediaResult result;
        int i = this.kind;
        MediaPicker mediaPicker = this.handler.mediaPicker;
        switch (i) {
            case 0: {
                mediaPicker.getClass();
                PendingRequest pendingRequest = mediaPicker.startRequest(RequestType.CAPTURE_MEDIA, null);
                if (pendingRequest == null) {
                    result = new MediaResult(null, ErrorCode.BUSY, "Another media request is in progress", 1);
                } else {
                    // The launcher is posted to the UI thread; awaitResult then supplies the
                    // outcome of this pending request.
                    mediaPicker.activity.runOnUiThread(new PickerLauncher(mediaPicker, 0));
                    result = mediaPicker.awaitResult(pendingRequest);
                }
                return result;
            }
            case 1: {
                mediaPicker.getClass();
                PendingRequest pendingRequest = mediaPicker.startRequest(RequestType.PICK, null);
                if (pendingRequest == null) {
                    result = new MediaResult(null, ErrorCode.BUSY, "Another media request is in progress", 1);
                } else {
                    // Launcher variants do not follow kind: kind 1 uses variant 2 and kind 2 uses
                    // variant 1.
                    mediaPicker.activity.runOnUiThread(new PickerLauncher(mediaPicker, 2));
                    result = mediaPicker.awaitResult(pendingRequest);
                }
                return result;
            }
            case 2: {
                mediaPicker.getClass();
                PendingRequest pendingRequest = mediaPicker.startRequest(RequestType.PICK_MEDIA, null);
                if (pendingRequest == null) {
                    result = new MediaResult(null, ErrorCode.BUSY, "Another media request is in progress", 1);
                } else {
                    mediaPicker.activity.runOnUiThread(new PickerLauncher(mediaPicker, 1));
                    result = mediaPicker.awaitResult(pendingRequest);
                }
                return result;
            }
            case 3: {
                mediaPicker.getClass();
                PendingRequest pendingRequest = mediaPicker.startRequest(RequestType.RECORD_VIDEO, null);
                if (pendingRequest == null) {
                    result = new MediaResult(null, ErrorCode.BUSY, "Another media request is in progress", 1);
                } else {
                    Pair videoOutput = mediaPicker.createVideoOutput();
                    if (videoOutput == null) {
                        // Clears the pending request that startRequest registered, since no
                        // recorder will be launched to complete it.
                        mediaPicker.clearPending(pendingRequest);
                        result = new MediaResult(null, ErrorCode.IO_ERROR, "Failed to prepare video output", 1);
                    } else {
                        File file = (File) videoOutput.getFirst();
                        Uri uri = (Uri) videoOutput.getSecond();
                        // The output file and Uri are stored on the shared picker before the
                        // recorder is launched with that Uri.
                        mediaPicker.videoFile = file;
                        mediaPicker.videoUri = uri;
                        Objects.toString(uri);
                        // Variant 1 of UriResultRunnable serves video; the camera branch uses
                        // variant 0.
                        mediaPicker.activity.runOnUiThread(new UriResultRunnable(mediaPicker, uri, 1));
                        result = mediaPicker.awaitResult(pendingRequest);
                    }
                }
                return result;
            }
            default: {
                mediaPicker.getClass();
                // Reached for any kind outside 0 to 3, for example 4 or -1.
                PendingRequest pendingRequest = mediaPicker.startRequest(RequestType.CAMERA, null);
                if (pendingRequest == null) {
                    result = new MediaResult(null, ErrorCode.BUSY, "Another media request is in progress", 1);
                } else {
                    Pair cameraOutput = mediaPicker.createCameraOutput();
                    if (cameraOutput == null) {
                        // Same cleanup as the video branch when the camera output cannot be
                        // created.
                        mediaPicker.clearPending(pendingRequest);
                        result = new MediaResult(null, ErrorCode.IO_ERROR, "Failed to prepare camera output", 1);
                    } else {
                        File cameraFile = (File) cameraOutput.getFirst();
                        Uri cameraUri = (Uri) cameraOutput.getSecond();
                        mediaPicker.cameraFile = cameraFile;
                        mediaPicker.cameraUri = cameraUri;
                        Objects.toString(cameraUri);
                        mediaPicker.activity.runOnUiThread(new UriResultRunnable(mediaPicker, cameraUri, 0));
                        result = mediaPicker.awaitResult(pendingRequest);
                    }
                }
                return result;
            }
        }
    }
}
