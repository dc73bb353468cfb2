/*
 * Runnable that performs one upload with ImageUploader.putToUrl and hands the outcome to a waiting
 * thread through a shared Ref and a latch.
 */
package app.media;

import java.util.concurrent.CountDownLatch;

import app.rtc.ImageUploader;

import kotlin.jvm.internal.Ref;

/** Runs an upload, stores its outcome in {@code result} and releases the latch. */
public final class UploadTask implements Runnable {

    /**
     * Shared holder; the waiter reads element after await returns.
     */
    public final Ref.ObjectRef result;
    public final ImageUploader uploader;
    public final String uploadUrl;
    public final String filePath;
    public final String mediaType;
    public final String mime;
    public final CountDownLatch latch;

    public UploadTask(Ref.ObjectRef result, ImageUploader uploader, String uploadUrl, String filePath, String mediaType, String mime, CountDownLatch latch) {
        this.result = result;
        this.uploader = uploader;
        this.uploadUrl = uploadUrl;
        this.filePath = filePath;
        this.mediaType = mediaType;
        this.mime = mime;
        this.latch = latch;
    }

    @Override
    public void run() {
        result.element = uploader.putToUrl(uploadUrl, filePath, mediaType, mime);
        // countDown comes after the write to result, so the waiter sees the stored outcome.
        latch.countDown();
    }
}
