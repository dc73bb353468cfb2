package app.media;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.bridge.ErrorCode;

/**
 * Worker for media.pickImages: compresses at most batchLimit of the picked images, in order, and
 * completes the batch request with a MediaPickBatchPayload. The first image that fails ends the
 * batch with its error.
 */
public final class BatchPickTask implements Runnable {
    public final List uris;
    public final int batchLimit;
    public final MediaPicker picker;

    public BatchPickTask(List uris, int batchLimit, MediaPicker picker) {
        this.uris = uris;
        this.batchLimit = batchLimit;
        this.picker = picker;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MediaPicker picker = this.picker;
        try {
            int count = Math.min(this.uris.size(), this.batchLimit);
            ArrayList files = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                Uri uri = (Uri) this.uris.get(i);
                MediaResult compressed = picker.uploader.compress(uri.toString(), new ImageCompressOptions());
                Object data = compressed.data;
                if (!compressed.isSuccess() || data == null) {
                    ErrorCode error = compressed.error;
                    String message = compressed.message;
                    picker.completeBatchRequest(new MediaResult(null, error == null ? ErrorCode.IO_ERROR : error,
                            message == null ? "Compress failed" : message, 1));
                    return;
                }
                files.add(MediaPicker.toDataResult((ImagePayload) data));
            }
            picker.completeBatchRequest(new MediaResult(new MediaPickBatchPayload(files), null, null, 6));
        } catch (Exception e) {
            picker.completeBatchRequest(new MediaResult(null, ErrorCode.IO_ERROR, "Failed to read images: " + e.getMessage(), 1));
        }
    }
}
