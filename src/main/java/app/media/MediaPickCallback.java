/*
 * Receives activity results for the media picker and sends each to a handler chosen by the mode
 * fixed at construction: a permission answer, an image URI, a list of URIs, a camera photo, a
 * single item that may be a video, or a recorded video. Every branch hands its outcome back to the
 * MediaPicker through the pending activeCall, handleCompressedUri, completeRequest or
 * completeBatchRequest. The camera and video branches read and clear file and URI fields the
 * picker set before launching. The list branch reads its limit under the picker's lock and moves
 * the work onto a new thread.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import app.bridge.ErrorCode;

import app.crash3.CrashUtils;

import app.update.Analytics;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class MediaPickCallback implements ActivityResultCallback {
    /**
     * mode selects the branch in onActivityResult: 0 permission, 1 image URI, 2 URI list, 3 photo
     * capture, 4 single media URI, and any other value a recorded video.
     */
    public final int mode;
    public final MediaPicker repository;

    public MediaPickCallback(MediaPicker mediaPicker, int i) {
        this.mode = i;
        this.repository = mediaPicker;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.mode) {
            case 0:
                Boolean iSgood = (Boolean) obj;
                MediaPicker mediaPicker = this.repository;
                CrashUtils.checkParameterNotNull(mediaPicker, "this$0");
                boolean good = iSgood.booleanValue();
                // The callback is cleared before it is invoked, so it runs at most once per
                // result; a result that arrives with no pending callback is dropped.
                Function1 function1 = mediaPicker.activeCall;
                if (function1 != null) {
                    mediaPicker.activeCall = null;
                    function1.invoke(Boolean.valueOf(good));
                }
                return;
            case 1:
                Uri uri = (Uri) obj;
                MediaPicker uriPicker = this.repository;
                CrashUtils.checkParameterNotNull(uriPicker, "this$0");
                Objects.toString(uri);
                // The URI is passed on unchanged to the picker's compress-and-complete path.
                uriPicker.handleCompressedUri(uri);
                return;
            case 2:
                List list = (List) obj;
                MediaPicker mediaPicker2 = this.repository;
                CrashUtils.checkParameterNotNull(mediaPicker2, "this$0");
                CrashUtils.checkParameterNotNull(list, "uris");
                list.size();
                // An empty list is answered at once on the batch channel as CANCELLED, and no
                // thread is started.
                if (list.isEmpty()) {
                    mediaPicker2.completeBatchRequest(new MediaResult(null, ErrorCode.CANCELLED, "User cancelled", 1));
                    return;
                } else {
                    int batchLimit;
                    // The limit is read under the picker's lock because pendingRequest is guarded
                    // by it; a missing request or a null batchLimit falls back to 5.
                    synchronized (mediaPicker2.lock) {
                        PendingRequest request = mediaPicker2.pendingRequest;
                        Integer limit;
                        if (request != null && (limit = request.batchLimit) != null) {
                            batchLimit = limit.intValue();
                        } else {
                            batchLimit = 5;
                        }
                    }
                    // The batch work runs on a new thread, off the thread delivering this result,
                    // with the URIs, the limit and the picker handed to BatchPickTask.
                    new Thread(new BatchPickTask(list, batchLimit, mediaPicker2)).start();
                }
                return;
            case 3:
                Boolean captured = (Boolean) obj;
                MediaPicker cameraPicker = this.repository;
                CrashUtils.checkParameterNotNull(cameraPicker, "this$0");
                boolean success = captured.booleanValue();
                // Both camera fields are taken and then cleared before any work, so a later
                // capture starts clean even if this one fails.
                File file = cameraPicker.cameraFile;
                Uri uri2 = cameraPicker.cameraUri;
                cameraPicker.cameraFile = null;
                cameraPicker.cameraUri = null;
                // Success needs a true result and both saved fields; otherwise the raw file, if
                // any, is deleted and CANCELLED is reported.
                if (success && file != null && uri2 != null) {
                    String path = file.getAbsolutePath();
                    CrashUtils.checkExpressionValueIsNotNull(path, "getAbsolutePath(...)");
                    // The captured file is compressed with the default options (1280, 85), and the
                    // raw capture is deleted right after, whether compression worked or not.
                    MediaResult compressed = cameraPicker.uploader.compress(path, new ImageCompressOptions());
                    file.delete();
                    // Success is reported only when compression succeeded and also returned image
                    // data; a success without data falls through to the error path below.
                    if (compressed.isSuccess()) {
                        ImagePayload image = (ImagePayload) compressed.data;
                        if (image != null) {
                            MediaPickPayload result = MediaPicker.toDataResult(image);
                            cameraPicker.completeRequest(new MediaResult(result, null, null, 6));
                            return;
                        }
                    }
                    // Missing error details default to IO_ERROR and "Compress failed", so the
                    // caller always gets a code and a message.
                    ErrorCode error = compressed.error;
                    if (error == null) {
                        error = ErrorCode.IO_ERROR;
                    }
                    String message = compressed.message;
                    if (message == null) {
                        message = "Compress failed";
                    }
                    cameraPicker.completeRequest(new MediaResult(null, error, message, 1));
                } else {
                    if (file != null) {
                        file.delete();
                    }
                    cameraPicker.completeRequest(new MediaResult(null, ErrorCode.CANCELLED, "Camera cancelled", 1));
                }
                return;
            case 4:
                Uri uri5 = (Uri) obj;
                MediaPicker mediaPicker5 = this.repository;
                CrashUtils.checkParameterNotNull(mediaPicker5, "this$0");
                Objects.toString(uri5);
                Context context = mediaPicker5.activity;
                // A null URI is reported as CANCELLED, and nothing is read or copied.
                if (uri5 == null) {
                    mediaPicker5.completeRequest(new MediaResult(null, ErrorCode.CANCELLED, "User cancelled", 1));
                    return;
                } else {
                    // Display name of the picked item, null when it cannot be read
                    String displayName = null;
                    // The cursor is closed on both the normal and the failing path; a failure
                    // while reading is attached to the close, rethrown, and then swallowed by the
                    // outer catch if it is an Exception.
                    try {
                        Cursor cursor = context.getContentResolver().query(uri5, new String[]{"_display_name"}, null, null, null);
                        if (cursor != null) {
                            String columnValue;
                            try {
                                int columnIndex = cursor.getColumnIndex("_display_name");
                                if (columnIndex >= 0 && cursor.moveToFirst()) {
                                    columnValue = cursor.getString(columnIndex);
                                } else {
                                    columnValue = null;
                                }
                            } catch (Throwable cursorFailure) {
                                try {
                                    throw cursorFailure;
                                } catch (Throwable rethrown) {
                                    CrashUtils.closeFinally(cursor, cursorFailure);
                                    throw rethrown;
                                }
                            }
                            CrashUtils.closeFinally(cursor, null);
                            displayName = columnValue;
                        }
                    } catch (Exception ignored) {
                    }
                    ContentResolver contentResolver = context.getContentResolver();
                    String type = null;
                    // The resolver's type lookup may throw; any Exception leaves the type null, so
                    // the extension fallback decides.
                    try {
                        type = contentResolver.getType(uri5);
                    } catch (Exception exception2) {
                    }
                    // Fall back to the file extension when the resolver gives no type
                    if (type == null || StringsKt.isBlank(type)) {
                        String extensionKey;
                        if (displayName != null) {
                            // Example: a name of "Clip.MOV" gives "mov" and so video/quicktime; a
                            // name without a dot gives "", and the type ends up empty.
                            extensionKey = StringsKt.substringAfterLast(displayName, '.', "").toLowerCase(Locale.ROOT);
                            CrashUtils.checkExpressionValueIsNotNull(extensionKey, "toLowerCase(...)");
                        } else {
                            extensionKey = "";
                        }
                        switch (extensionKey) {
                            case "mp4":
                                type = "video/mp4";
                                break;
                            case "mov":
                                type = "video/quicktime";
                                break;
                            case "m4v":
                                type = "video/mp4";
                                break;
                            case "webm":
                                type = "video/webm";
                                break;
                            case "jpg":
                            case "jpeg":
                                type = "image/jpeg";
                                break;
                            case "png":
                                type = "image/png";
                                break;
                            case "gif":
                                type = "image/gif";
                                break;
                            case "webp":
                                type = "image/webp";
                                break;
                            default:
                                type = "";
                                break;
                        }
                    }
                    String trimmedType = StringsKt.trim((CharSequence) type).toString();
                    Locale locale = Locale.ROOT;
                    String lowerType = trimmedType.toLowerCase(locale);
                    CrashUtils.checkExpressionValueIsNotNull(lowerType, "toLowerCase(...)");
                    // Only the video/ prefix matters, checked after trimming and lowercasing, so "
                    // Video/MP4 " counts as video.
                    boolean isVideo = StringsKt.startsWith(lowerType, "video/", false);
                    String suffix = ".mp4";
                    // A non-video type still takes the video path when the display name ends in
                    // .mp4, .webm, .mov or .m4v in any case; with no name or another ending, the
                    // URI goes to the image compression path.
                    if (!isVideo) {
                        if (displayName == null) {
                            mediaPicker5.handleCompressedUri(uri5);
                            return;
                        }
                        String lowerName = displayName.toLowerCase(locale);
                        CrashUtils.checkExpressionValueIsNotNull(lowerName, "toLowerCase(...)");
                        if (!StringsKt.endsWith(lowerName, ".mp4", false) && !StringsKt.endsWith(lowerName, ".webm", false) && !StringsKt.endsWith(lowerName, ".mov", false) && !StringsKt.endsWith(lowerName, ".m4v", false)) {
                            mediaPicker5.handleCompressedUri(uri5);
                            return;
                        }
                    }
                    // Copy the video into the cache directory
                    File videoCopy;
                    // The copy keeps the picked file's own extension when it has a non-blank one,
                    // or else uses .mp4; for example "trip.webm" gives video_<random UUID>.webm in
                    // the cache directory, and "noext" gives .mp4.
                    try {
                        if (displayName != null) {
                            String extension = StringsKt.substringAfterLast(displayName, '.', "");
                            if (StringsKt.isBlank(extension)) {
                                extension = null;
                            }
                            if (extension != null) {
                                String dotted = ".".concat(extension);
                                if (dotted != null) {
                                    suffix = dotted;
                                }
                            }
                        }
                        videoCopy = new File(context.getCacheDir(), "video_" + UUID.randomUUID() + suffix);
                        InputStream input = context.getContentResolver().openInputStream(uri5);
                        // A provider that returns no stream leaves videoCopy null, which is
                        // reported below as IO_ERROR.
                        if (input == null) {
                            videoCopy = null;
                        } else {
                            // Both streams are closed on every path, the output first and then the
                            // input, and each close gets the failure that ended the copy before
                            // that failure is rethrown.
                            try {
                                FileOutputStream output = new FileOutputStream(videoCopy);
                                try {
                                    Analytics.copyStream(input, output);
                                } catch (Throwable copyFailure) {
                                    try {
                                        throw copyFailure;
                                    } catch (Throwable rethrownCopy) {
                                        CrashUtils.closeFinally(output, copyFailure);
                                        throw rethrownCopy;
                                    }
                                }
                                CrashUtils.closeFinally(output, null);
                            } catch (Throwable streamFailure) {
                                try {
                                    throw streamFailure;
                                } catch (Throwable rethrownStream) {
                                    CrashUtils.closeFinally(input, streamFailure);
                                    throw rethrownStream;
                                }
                            }
                            CrashUtils.closeFinally(input, null);
                        }
                    } catch (Exception exception) {
                        videoCopy = null;
                    }
                    if (videoCopy == null) {
                        mediaPicker5.completeRequest(new MediaResult(null, ErrorCode.IO_ERROR, "Failed to read video", 1));
                    } else {
                        String copyName = videoCopy.getName();
                        // The MIME type is built from the resolved or fallback type and the copy's
                        // file name; the display name, or "", is used only when that name is
                        // blank. readVideoInfo then describes the copy, and the result is reported
                        // as a success.
                        MediaPickPayload result = mediaPicker5.readVideoInfo(videoCopy, MediaPicker.videoMimeType(type, StringsKt.isBlank(copyName) ? displayName == null ? "" : displayName : copyName));
                        mediaPicker5.completeRequest(new MediaResult(result, null, null, 6));
                    }
                    return;
                }
            default:
                Boolean iSgood1 = (Boolean) obj;
                MediaPicker videoPicker = this.repository;
                CrashUtils.checkParameterNotNull(videoPicker, "this$0");
                boolean recorded = iSgood1.booleanValue();
                // As in the photo branch, both video fields are taken and cleared first, so a
                // stale recording is never reused.
                File recordedFile = videoPicker.videoFile;
                Uri recordedUri = videoPicker.videoUri;
                videoPicker.videoFile = null;
                videoPicker.videoUri = null;
                if (recorded && recordedFile != null && recordedUri != null) {
                    String fileName = recordedFile.getName();
                    CrashUtils.checkExpressionValueIsNotNull(fileName, "getName(...)");
                    // No type is known for a recording, so the MIME type comes from the file name
                    // alone; the recorded file is kept here and deleted only on the cancel path.
                    MediaPickPayload videoInfo = videoPicker.readVideoInfo(recordedFile, MediaPicker.videoMimeType("", fileName));
                    videoPicker.completeRequest(new MediaResult(videoInfo, null, null, 6));
                } else {
                    if (recordedFile != null) {
                        recordedFile.delete();
                    }
                    videoPicker.completeRequest(new MediaResult(null, ErrorCode.CANCELLED, "Camera cancelled", 1));
                }
                return;
        }
    }
}
