/*
 * Lets a caller pick or capture images and videos through Activity Result launchers registered in
 * the constructor, and hands the outcome back to a thread that blocks until it arrives. Only one
 * PendingRequest exists at a time: startRequest creates it under lock, and completeRequest,
 * completeBatchRequest, failRequest or handleCompressedUri later store an outcome in it and
 * release its latch, while awaitResult waits on that latch for up to 120 seconds. Camera and video
 * capture keep their output File and Uri in fields that the capture-choice dialog fills before
 * captureWithPermission runs and that failRequest deletes and clears. Picked images become base64
 * data URLs, and recorded videos are described by their metadata plus a JPEG poster frame saved to
 * the cache directory.
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.bridge.ErrorCode;
import app.bridge.EventTracker;
import app.consent.ConsentHost;
import app.contract.ResultContract;
import app.crash3.CrashUtils;
import app.rtc.ImageUploader;
import app.rtc.RtcCallEndTask;
import app.util.HashUtil;
import app.webview2.BridgeTask;
import app.webview2.RtcCallbackTask;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import app.update.Analytics;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * MediaPicker - media selection/capture using Activity Result APIs.
 *
 * Requests block the calling thread until a result arrives or the request times out.
 */
public final class MediaPicker {

    // ====================================================================
    // Request tracking
    // ====================================================================

    /** Blocks until the request completes or times out. */
    public final MediaResult awaitResult(PendingRequest request) {
          try {
              // await returns false when the 120 seconds pass before the latch reaches zero, so
              // timeoutReached is true only on timeout; an interrupt instead throws
              // InterruptedException into the catch below.
              boolean timeoutReached = !request.latch.await(120L, TimeUnit.SECONDS);
              if (timeoutReached) {
                  // clearPending removes the request only if it is still the current one, so a
                  // newer request is kept; a callback arriving after this finds nothing pending
                  // and is dropped by completeRequest.
                  clearPending(request);
                  return new MediaResult(null, ErrorCode.CANCELLED, "Media request timeout", 1);
              }
              MediaResult res = request.result;
              // result stays null only when the latch was released without a result. That case is
              // reported as CANCELLED.
              if (res == null) {
                  res = new MediaResult(null, ErrorCode.CANCELLED, "No media selected", 1);
              }
              return res;
          } catch (Throwable t) {
              // rethrow throws t unchanged, including the checked InterruptedException, without
              // wrapping it; the throw keyword only satisfies the compiler, since rethrow never
              // returns.
              throw rethrow(t);
          }
    }

    /** Thread-safe callback holder. */
    public volatile Function1 activeCall;

    // ====================================================================
    // State
    // ====================================================================

    public final ComponentActivity activity;
    /**
     * Compresses picked images in handleCompressedUri.
     */
    public final ImageUploader uploader;
    /**
     * Shows the camera permission purpose dialog in captureWithPermission when CAMERA is not yet
     * granted.
     */
    public final ConsentHost permissionDialog;
    /**
     * Monitor for pendingRequest; every read and write of that field in this class happens inside
     * synchronized (lock).
     */
    public final Object lock;
    /**
     * The single request in flight, or null when idle; set by startRequest and cleared by
     * completeRequest, completeBatchRequest and clearPending.
     */
    public PendingRequest pendingRequest;
    /**
     * Photo capture target, filled by the capture-choice dialog from createCameraOutput;
     * failRequest deletes the file and nulls both fields.
     */
    public File cameraFile;
    public Uri cameraUri;
    /**
     * Same as cameraFile and cameraUri, for video recording via createVideoOutput.
     */
    public File videoFile;
    public Uri videoUri;

    // ====================================================================
    // Activity Result Launchers (registered in the constructor)
    // ====================================================================

    public final ActivityResultLauncher pickMediaLauncher;
    /**
     * PickVisualMedia delivers a single Uri, or null when nothing is chosen.
     */
    public final ActivityResultLauncher pickImageLauncher;
    /**
     * PickMultipleVisualMedia(5) lets the user choose at most 5 items and delivers a list of Uris.
     */
    public final ActivityResultLauncher takePictureLauncher;
    public final ActivityResultLauncher captureVideoLauncher;
    public final ActivityResultLauncher recordVideoLauncher;
    public final ActivityResultLauncher pickVideoLauncher;

    /**
     * Every launcher is registered here because androidx requires registerForActivityResult before
     * the activity reaches STARTED; building a MediaPicker later throws IllegalStateException.
     * Each launcher is paired with a MediaPickCallback given a distinct index from 0 to 5.
     */
    public MediaPicker(ComponentActivity activity, ImageUploader uploader, ConsentHost permissionPurposeDialog) {
        this.lock = new Object();

        this.activity = activity;
        this.uploader = uploader;
        this.permissionDialog = permissionPurposeDialog;

        // Register all result launchers up front.
        this.pickMediaLauncher = activity.registerForActivityResult(new ResultContract(1),
                new MediaPickCallback(this, 0));

        this.pickImageLauncher = activity.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                new MediaPickCallback(this, 1));

        this.takePictureLauncher = activity.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5),
                new MediaPickCallback(this, 2));

        this.captureVideoLauncher = activity.registerForActivityResult(new ResultContract(2),
                new MediaPickCallback(this, 3));

        this.recordVideoLauncher = activity.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                new MediaPickCallback(this, 4));

        this.pickVideoLauncher = activity.registerForActivityResult(new ResultContract(0),
                new MediaPickCallback(this, 5));
    }

    // ====================================================================
    // Media Helpers
    // ====================================================================

    /** Convert internal ImagePayload to external MediaPickPayload. */
    public static MediaPickPayload toDataResult(ImagePayload r) {
        // The payload keeps filePath, mime, size, width and height from r and adds the file's
        // bytes as a data URL.
        String filePath = r.filePath;
        String mime = r.mime;

        // dataUrl stays "" when the file is missing or any read or encoding step throws, so the
        // caller still gets the path and size.
        String dataUrl = "";
        try {
            File f = new File(filePath);
            if (f.exists()) {
                // The whole file is read into memory, and base64 grows it by about a third, e.g. a
                // 3 MB image becomes a string of about 4 MB.
                byte[] data = Analytics.readBytes(f);
                String b64 = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
                // Example: mime "image/jpeg" gives "data:image/jpeg;base64," followed by the
                // single-line encoding.
                dataUrl = "data:" + mime + ";base64," + b64;
            }
        } catch (Exception ignored) {}

        return new MediaPickPayload(r.filePath, r.mime, r.size, null, r.width, r.height, dataUrl, null, null, null, null, 1928);
    }

    /** Infer video MIME type conservatively. */
    public static String videoMimeType(String mime, String fileName) {
          // A MIME already starting with "video/" is returned trimmed and lowercased, e.g. "
          // Video/WebM " gives "video/webm".
          String trimmed = StringsKt.trim((CharSequence) mime).toString();
          Locale locale = Locale.ROOT;
          String lower_mime = trimmed.toLowerCase(locale);
          if (StringsKt.startsWith(lower_mime, "video/", false)) return lower_mime;
          // Otherwise the extension decides: "clip.MOV" gives "video/quicktime", while "clip.avi"
          // or a name with no dot (empty extension) falls through to "video/mp4".
          String ext = StringsKt.substringAfterLast(fileName, '.', "").toLowerCase(locale);
          switch (ext) {
              case "mp4": return "video/mp4";
              case "m4v": return "video/mp4";
              case "mov": return "video/quicktime";
              case "webm": return "video/webm";
          }
          return "video/mp4";
    }

    /**
     * Compares by identity, so a timed-out request cannot remove a newer one that startRequest has
     * since installed.
     */
    public void clearPending(PendingRequest pending) {
        synchronized (this.lock) {
            if (this.pendingRequest == pending) {
                this.pendingRequest = null;
            }
        }
    }

    // ====================================================================
    // Completion Handlers
    // ====================================================================

    public void completeRequest(MediaResult result) {
        PendingRequest pending;
        synchronized (this.lock) {
            // With nothing pending, e.g. after a timeout or a second completion, the result is
            // dropped and no latch is touched, so the first completion wins.
            pending = this.pendingRequest;
            if (pending == null) return;
            // result is written before countDown; the latch makes that write visible to the thread
            // returning from await in awaitResult.
            pending.result = result;
            pending.latch.countDown();
            // Clearing pendingRequest lets startRequest accept the next request, provided
            // activeCall is also null.
            this.pendingRequest = null;
        }
    }

    /** Complete a batch pick. */
    public void completeBatchRequest(MediaResult result) {
        PendingRequest pending;
        synchronized (this.lock) {
            pending = this.pendingRequest;
            if (pending == null) return;
            // Same rules as completeRequest; the batch result goes to batchResult, which the
            // batch waiting side reads.
            pending.batchResult = result;
            pending.latch.countDown();
            this.pendingRequest = null;
        }
    }

    // ====================================================================
    // Capture outputs
    // ====================================================================

    public Pair createCameraOutput() {
        android.content.Context ctx = this.activity;
        try {
            // A random UUID keeps each name distinct, e.g. "camera_<uuid>.jpg"; only the path is
            // built here, and no file is created.
            String fileName = "camera_" + UUID.randomUUID() + ".jpg";
            // Output goes to the app's cache directory.
            File file = new File(ctx.getCacheDir(), fileName);
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // whose paths cover the cache directory; otherwise getUriForFile throws
            // IllegalArgumentException, null is returned, and the dialog handler reports IO_ERROR.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            return new Pair(file, uri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same as createCameraOutput, producing "video_<uuid>.mp4".
     */
    public Pair createVideoOutput() {
        android.content.Context ctx = this.activity;
        try {
            String fileName = "video_" + UUID.randomUUID() + ".mp4";
            // Output goes to the app's cache directory.
            File file = new File(ctx.getCacheDir(), fileName);
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
            return new Pair(file, uri);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the file with two MediaMetadataRetriever passes, one for duration, size and rotation
     * and one for the poster frame; a failure in either only leaves its part out of the payload.
     */
    public MediaPickPayload readVideoInfo(File file, String mime) {
        String filePath = file.getAbsolutePath();
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        VideoMeta meta = null;
        try {
            r.setDataSource(filePath);
            String durationText = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Missing or non-numeric metadata becomes 0, e.g. a duration text of "abc" gives 0 ms;
            // zero values are later left out of the payload.
            Long parsedDuration = durationText == null ? null : StringsKt.toLongOrNull(durationText);
            long durationMs = parsedDuration == null ? 0L : parsedDuration;
            String widthText = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            Integer parsedWidth = widthText == null ? null : StringsKt.toIntOrNull(widthText);
            int width = parsedWidth == null ? 0 : parsedWidth;
            String heightText = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            Integer parsedHeight = heightText == null ? null : StringsKt.toIntOrNull(heightText);
            int height = parsedHeight == null ? 0 : parsedHeight;
            String rotationText = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            Integer parsedRotation = rotationText == null ? null : StringsKt.toIntOrNull(rotationText);
            int rotation = parsedRotation == null ? 0 : parsedRotation;
            meta = new VideoMeta(durationMs, width, height, rotation);
        } catch (Exception e) {
            // metadata unavailable
        } finally {
            try {
                // An exception from release is ignored so it cannot discard the metadata already
                // read.
                r.release();
            } catch (Exception e2) {}
        }

        // Extract a poster frame and store it as a JPEG in the cache directory.
        Context context = this.activity.getApplicationContext();
        MediaMetadataRetriever posterRetriever = new MediaMetadataRetriever();
        PosterResult poster = null;
        try {
            posterRetriever.setDataSource(filePath);
            String durationText = posterRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Long parsedDuration = durationText == null ? null : StringsKt.toLongOrNull(durationText);
            long durationMs = parsedDuration == null ? 0L : parsedDuration;
            // frameMs stays 0, the first frame, when the duration is unknown or 0.
            long frameMs = 0L;
            if (durationMs > 0L) {
                // The poster frame is taken at 20% of the duration, bounded by 500 ms (or the upper
                // bound, if lower) and by the smaller of 5000 ms and duration minus 50 ms.
                // Example: 60000 ms gives a target of 12000 and a latest of 5000, so the frame is
                // at 5000. 10000 ms gives 2000. When the duration is 50 ms or less, the frame stays
                // at 0.
                long target = (long) (durationMs * Analytics.toDouble(0.2F));
                long latest = Math.min(5000L, durationMs - 50L);
                if (latest > 0L) {
                    frameMs = Analytics.coerceIn(target, Math.min(500L, latest), latest);
                }
            }
            // getFrameAtTime takes microseconds, hence the factor 1000; OPTION_CLOSEST_SYNC
            // returns the nearest key frame, which may lie away from frameMs.
            Bitmap frame = posterRetriever.getFrameAtTime(frameMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) {
                // Retries at the start of the video when no frame could be decoded at the chosen
                // time.
                frame = posterRetriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }
            if (frame != null) {
                Bitmap bitmap = CrashUtils.scaleToMaxWidth(frame);
                // scaleToMaxWidth may return the same Bitmap. The original is recycled only when a new
                // one came back, so the bitmap about to be saved is never recycled.
                if (bitmap != frame) {
                    frame.recycle();
                }
                File posterFile = new File(context.getCacheDir(), "poster_" + UUID.randomUUID() + ".jpg");
                boolean saved = CrashUtils.saveBitmapAsJpeg(bitmap, posterFile);
                // The bitmap is recycled whether or not the save succeeded; only the JPEG file is
                // kept.
                bitmap.recycle();
                if (saved && posterFile.exists()) {
                    String previewUrl;
                    try {
                        previewUrl = "data:image/jpeg;base64," + Base64.encodeToString(Analytics.readBytes(posterFile), Base64.NO_WRAP);
                    } catch (Exception e) {
                        // A poster whose bytes can't be read back is still reported, with "" as
                        // its preview.
                        previewUrl = null;
                    }
                    String posterPath = posterFile.getAbsolutePath();
                    poster = new PosterResult(posterFile.length(), posterPath, previewUrl == null ? "" : previewUrl);
                }
            }
        } catch (Exception e) {
            // Any failure while decoding or saving leaves the payload without poster fields.
            poster = null;
        } finally {
            try {
                posterRetriever.release();
            } catch (Exception e2) {}
        }

        Integer finalWidth = null;
        Integer finalHeight = null;
        // Dimensions are reported only when both are positive; otherwise width and height stay
        // null.
        if (meta != null && meta.width > 0 && meta.height > 0) {
            int rotation = meta.rotation;
            finalWidth = meta.width;
            finalHeight = meta.height;
            // Rotations of 90 or 270 swap the axes, e.g. 1920x1080 with rotation 90 becomes width
            // 1080 and height 1920; 0 and 180 keep them.
            if (rotation % 180 != 0) {
                finalWidth = meta.height;
                finalHeight = meta.width;
            }
        }

        File file2 = new File(filePath);
        // A blank mime falls back to "video/mp4".
        String mediaMime = StringsKt.isBlank(mime) ? "video/mp4" : mime;
        // File.length() gives 0 when the file does not exist.
        long finalSize = file2.length();
        Long finalDuration = null, finalPosterSize = null; String finalPosterFilePath = null, finalPosterUrl = null;
        Long dur2 = meta == null ? null : meta.durationMs;
        // A duration of 0, meaning unknown, is reported as null.
        if (dur2 != null && dur2 > 0) { finalDuration = dur2; }
        if (poster != null) { finalPosterFilePath = poster.filePath; finalPosterSize = poster.size; finalPosterUrl = poster.previewUrl; }

        return new MediaPickPayload(filePath, mediaMime, finalSize, "video", finalWidth, finalHeight, null, finalDuration, finalPosterFilePath, finalPosterSize, finalPosterUrl, 64);
    }

    /**
     * Returns null while another request is pending or activeCall is set, so callers must check
     * for null before launching anything. The latch has count 1, so one completion releases the
     * waiter.
     */
    public PendingRequest startRequest(RequestType type, Integer batchLimit) {
        synchronized (this.lock) {
            if (this.pendingRequest != null || this.activeCall != null) {
                return null;
            }
            PendingRequest requestToken = new PendingRequest(type, new CountDownLatch(1), batchLimit);
            this.pendingRequest = requestToken;
            return requestToken;
        }
    }

    public void failRequest(ErrorCode code, String message) {
        // Clearing activeCall first lets a new request start once this one is completed below.
        activeCall = null;
        // Deletes any prepared photo or video output and forgets its Uri, so a later capture
        // starts from fresh fields.
        if (this.cameraFile != null) {
            this.cameraFile.delete();
        }
        this.cameraFile = null;
        this.cameraUri = null;
        if (this.videoFile != null) {
            this.videoFile.delete();
        }
        this.videoFile = null;
        this.videoUri = null;
        // Mask 1 nulls only data, keeping code and message, so the waiter gets a failed result.
        completeRequest(new MediaResult(null, code, message, 1));
    }

    public final void handleCompressedUri(Uri uri) {
        // A null uri means nothing was picked and is reported as CANCELLED.
        if (uri == null) {
            completeRequest(new MediaResult(null, ErrorCode.CANCELLED, "User cancelled", 1));
            return;
        }
        String uriString = uri.toString();
        ImageCompressOptions options = new ImageCompressOptions();
        // compress returns its MediaResult directly here, using default ImageCompressOptions.
        MediaResult compressed = uploader.compress(uriString, options);
        // A success with null data falls through to the error path and, its error being null, is
        // reported as IO_ERROR "Compress failed".
        if (compressed.isSuccess()) {
            Object compressedData = compressed.data;
            if (compressedData != null) {
                ImagePayload payload = (ImagePayload) compressedData;
                MediaPickPayload finalPayload = toDataResult(payload);
                // Mask 6 nulls error and message and keeps data, so isSuccess is true for the
                // waiter.
                completeRequest(new MediaResult(finalPayload, null, null, 6));
                return;
            }
        }
        ErrorCode errCode = compressed.error;
        if (errCode == null) {
            errCode = ErrorCode.IO_ERROR;
        }
        String errMsg = compressed.message;
        if (errMsg == null) {
            errMsg = "Compress failed";
        }
        completeRequest(new MediaResult(null, errCode, errMsg, 1));
    }

    public void captureWithPermission(boolean preferVideo, Uri outputUri) {
        PendingRequest pendingRequest;
        // Without a current request an IllegalArgumentException is thrown before any permission
        // check or dialog.
        synchronized (this.lock) {
            pendingRequest = this.pendingRequest;
            if (pendingRequest == null) {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
        }
        // RtcCallEndTask receives the inverted flag, true for a photo and false for video, with
        // the output Uri and the pending request.
        RtcCallEndTask performReq = new RtcCallEndTask(this, !preferVideo, outputUri, pendingRequest);

        // With CAMERA granted the task runs at once on this thread; otherwise the consent dialog
        // shows a CAMERA purpose text that differs between photo and video, and both task objects
        // passed to it carry the same pending request.
        if (app.bridge.EventTracker.checkPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            performReq.invoke();
        } else {
            this.permissionDialog.show(new String[]{"android.permission.CAMERA"},
                    MapsKt.mapOf(new Pair("android.permission.CAMERA",
                            HashUtil.joinText("相机权限：用于", preferVideo ? "录制视频" : "拍照", "。"))),
                    new BridgeTask(this, pendingRequest, performReq, 16), new RtcCallbackTask(this, 24, pendingRequest));
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, checked or not, escape without a throws clause,
     * because T is inferred as RuntimeException at the call site.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
