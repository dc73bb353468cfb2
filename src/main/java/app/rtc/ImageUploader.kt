/*
 * Turns an image source (content URI, file URI or plain path) into a downsampled JPEG in the app
 * cache, rotated by its EXIF orientation, and uploads a local file to a remote URL with an HTTP
 * PUT. compress routes by prefix: it handles content URIs inline and passes file URIs and paths to
 * compressFile. Both paths share the same sample-size loop and then call rotateBitmap,
 * createCacheFile and saveAsJpeg. upload first requires HTTPS to a host in allowedHosts, then
 * requires the file to be in a cache directory or behind the app's own FileProvider, and then runs
 * putToUrl, on a worker thread when called from the main thread. Failures are returned as a
 * MediaResult with an ErrorCode rather than thrown.
 */
package app.rtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import app.bridge.ErrorCode
import android.media.ExifInterface
import app.media.ImageCompressOptions
import app.media.ImagePayload
import app.media.MediaResult
import app.update.Analytics
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Holds only the Context, which supplies the content resolver, the cache directories and the
 * package name; no other state is kept between calls.
 */
class ImageUploader(@JvmField val context: Context) {

    /**
     * Dispatches on the source prefix: content URIs are read through the content resolver, file
     * URIs are reduced to their path, and anything else is treated as a filesystem path for
     * compressFile.
     */
    fun compress(source: String, options: ImageCompressOptions): MediaResult {
        if (source.isBlank()) {
            return MediaResult(null, ErrorCode.IO_ERROR, "Missing image source", 1)
        }
        if (source.startsWith("content://")) {
            val uri = Uri.parse(source)
            val resolver = context.contentResolver
            return try {
                // The URI stream is opened three times (bounds, pixels, EXIF) because each decode
                // consumes its stream; with inJustDecodeBounds only the dimensions are filled in
                // and no bitmap is returned.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                val w = bounds.outWidth
                val h = bounds.outHeight
                var scale = 1
                if (w > 0 && h > 0) {
                    val longest = maxOf(w, h)
                    // Doubles the sample size until the longest side fits, using integer division.
                    // A 4000x3000 image with maxDimension 1024 gives 4000, then 2000, then 1000,
                    // so scale ends at 4 and the decode comes out near 1000x750. If the bounds
                    // could not be read, scale stays 1.
                    while (longest / scale > options.maxDimension) {
                        scale *= 2
                    }
                }
                val decodeOpts = BitmapFactory.Options().apply { inSampleSize = scale }
                // A null stream and an undecodable image both end here with an IO_ERROR result.
                val bitmap = resolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it, null, decodeOpts)
                } ?: return MediaResult(null, ErrorCode.IO_ERROR, "Failed to decode image", 1)

                // An EXIF read error or an unopenable stream falls back to 0, which leaves the
                // bitmap unrotated.
                val orientation = resolver.openInputStream(uri)?.use { stream ->
                    try {
                        val reader = ExifInterface(stream)
                        // A missing or non-numeric tag reads as 1.
                        val value = reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                        Analytics.exifOrientationToDegrees(value)
                    } catch (_: Exception) { 0 }
                } ?: 0
                // rotateBitmap may recycle bitmap, so only rotated is used from here on.
                val rotated = rotateBitmap(bitmap, orientation)
                val outFile = createCacheFile()
                if (!saveAsJpeg(rotated, outFile, options.quality)) {
                    return MediaResult(null, ErrorCode.IO_ERROR, "Failed to save image", 1)
                }
                // Width and height come from the rotated bitmap, so a 90-degree turn swaps them
                // relative to the decoded image.
                MediaResult(
                    ImagePayload(
                        outFile.length(),
                        rotated.width,
                        rotated.height,
                        outFile.absolutePath,
                    ),
                    null,
                    null,
                    6,
                )
            } catch (_: Exception) {
                // Any exception from the resolver, the decoder or the file write is reported as
                // one generic failure.
                MediaResult(null, ErrorCode.IO_ERROR, "Image compress failed", 1)
            }
        }
        if (source.startsWith("file://")) {
            // A file URI without a path component is rejected before any file access.
            val path = Uri.parse(source).path
                ?: return MediaResult(null, ErrorCode.IO_ERROR, "Bad file uri", 1)
            return compressFile(File(path), options)
        }
        return compressFile(File(source), options)
    }

    /**
     * Runs the same pipeline as the content branch of compress, but by absolute path, so
     * decodeFile and ExifInterface each reopen the file themselves; a missing file fails before
     * any decoding.
     */
    fun compressFile(file: File, options: ImageCompressOptions): MediaResult {
        if (!file.exists()) {
            return MediaResult(null, ErrorCode.IO_ERROR, "Image file missing", 1)
        }
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            val w = bounds.outWidth
            val h = bounds.outHeight
            var scale = 1
            if (w > 0 && h > 0) {
                val longest = maxOf(w, h)
                while (longest / scale > options.maxDimension) {
                    scale *= 2
                }
            }
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = scale }
            val bitmap = BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
                ?: return MediaResult(null, ErrorCode.IO_ERROR, "Failed to decode image", 1)

            val orientation = try {
                val reader = ExifInterface(file.absolutePath)
                // A missing or non-numeric tag reads as 1.
                val value = reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)
                Analytics.exifOrientationToDegrees(value)
            } catch (_: Exception) { 0 }
            val rotated = rotateBitmap(bitmap, orientation)
            val outFile = createCacheFile()
            // Here the failure is the value of the if-expression rather than an early return, so
            // it becomes the result of the outer try.
            if (!saveAsJpeg(rotated, outFile, options.quality)) {
                MediaResult(null, ErrorCode.IO_ERROR, "Failed to save image", 1)
            } else {
                MediaResult(
                    ImagePayload(
                        outFile.length(),
                        rotated.width,
                        rotated.height,
                        outFile.absolutePath,
                    ),
                    null,
                    null,
                    6,
                )
            }
        } catch (_: Exception) {
            MediaResult(null, ErrorCode.IO_ERROR, "Image compress failed", 1)
        }
    }

    fun createCacheFile(): File {
        // A random UUID keeps names distinct across calls; the file itself is only created when
        // saveAsJpeg writes to it.
        val name = "image_${UUID.randomUUID()}.jpg"
        return File(context.cacheDir, name)
    }

    fun isOwnFileProviderUri(uri: Uri): Boolean {
        // A URI with no authority is never treated as the app's own, and the match is exact, so
        // any other provider authority is rejected.
        val auth = uri.authority ?: return false
        return auth == "${context.packageName}.fileprovider"
    }

    fun upload(
        url: String,
        filePath: String,
        mediaType: String?,
        cacheControl: String?,
    ): MediaResult {
        // Checks run in order: missing arguments, then the URL, then the file location, so a bad
        // URL is reported even when the path is also bad.
        if (url.isBlank() || filePath.isBlank()) {
            return MediaResult(null, ErrorCode.IO_ERROR, "Missing upload parameters", 1)
        }
        // URL 白名单：仅允许白名单中的域名使用 HTTPS
        if (!try {
            val parsed = Uri.parse(url)
            // Scheme and host are lowercased before comparison, matching the lowercased set from
            // allowedHosts; an unparsable URL counts as not allowed.
            parsed.scheme?.lowercase() == "https" && parsed.host?.lowercase() in allowedHosts()
        } catch (_: Exception) { false }) {
            return MediaResult(null, ErrorCode.PERMISSION_DENIED, "Upload URL not allowed", 1)
        }
        // 路径白名单：仅允许 app 内部缓存目录或自身 FileProvider URI
        val allowedPath = if (filePath.startsWith("content://")) {
            try {
                // Content URIs pass only when they come from the app's own FileProvider authority.
                isOwnFileProviderUri(Uri.parse(filePath))
            } catch (_: Exception) { false }
        } else {
            val path = if (filePath.startsWith("file://")) Uri.parse(filePath).path else filePath
            if (path == null) {
                false
            } else {
                try {
                    // Canonicalizing resolves ".." and symlinks before the prefix test, so a path
                    // like cache/../files/x resolves outside the cache and is refused.
                    val canonical = File(path).canonicalFile
                    // The external cache directory can be null; it, and any directory that fails
                    // to canonicalize, are dropped.
                    val allowedDirs = listOf(context.cacheDir, context.externalCacheDir)
                        .mapNotNull { dir -> dir?.let { try { it.canonicalFile } catch (_: Exception) { null } } }
                    // Appending the separator stops a sibling such as a directory named cache2
                    // from matching cache by prefix; the cache directory itself also matches.
                    allowedDirs.any { dir ->
                        canonical.path == dir.path || canonical.path.startsWith(dir.path + File.separator)
                    }
                } catch (_: Exception) { false }
            }
        }
        if (!allowedPath) {
            return MediaResult(null, ErrorCode.PERMISSION_DENIED, "File path not allowed", 1)
        }
        // 主线程调用时在新线程执行 PUT，并最多等待 120 秒
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // Network I/O on the main looper throws on Android, so the PUT runs on a worker thread
            // while the caller blocks on the latch. countDown happens before await returns, which
            // makes res visible here.
            val latch = java.util.concurrent.CountDownLatch(1)
            var res: MediaResult? = null
            kotlin.concurrent.thread {
                res = putToUrl(url, filePath, mediaType, cacheControl)
                latch.countDown()
            }
            if (!latch.await(120, java.util.concurrent.TimeUnit.SECONDS)) {
                // After a timeout the worker thread keeps running and its result is discarded.
                return MediaResult(null, ErrorCode.NETWORK_ERROR, "Upload timeout", 1)
            }
            // res stays null only if the worker ended without assigning it, which is reported as a
            // network failure.
            return res ?: MediaResult(null, ErrorCode.NETWORK_ERROR, "Upload failed", 1)
        }
        return putToUrl(url, filePath, mediaType, cacheControl)
    }

    /**
     * Reopens the file by the same prefix rules as upload, checking content URI ownership again,
     * and streams it as the request body.
     */
    fun putToUrl(
        url: String,
        filePath: String,
        mediaType: String?,
        cacheControl: String?,
    ): MediaResult {
        val stream = try {
            when {
                filePath.startsWith("content://") -> {
                    val uri = Uri.parse(filePath)
                    if (isOwnFileProviderUri(uri)) context.contentResolver.openInputStream(uri) else null
                }
                filePath.startsWith("file://") -> {
                    val path = Uri.parse(filePath).path
                    if (path != null) FileInputStream(File(path)) else null
                }
                else -> FileInputStream(File(filePath))
            }
        } catch (_: Exception) {
            // Any open failure, including a foreign content URI or a missing file, yields a null
            // stream and an IO_ERROR.
            null
        } ?: return MediaResult(null, ErrorCode.IO_ERROR, "Unable to read file", 1)

        // The size lookup is best effort: a missing SIZE column, an empty cursor, a negative size
        // or any exception gives null.
        val length: Long? = try {
            when {
                filePath.startsWith("content://") -> {
                    val uri = Uri.parse(filePath)
                    if (!isOwnFileProviderUri(uri)) null
                    else context.contentResolver.query(
                        uri, arrayOf(android.provider.OpenableColumns.SIZE), null, null, null
                    )?.use { cursor ->
                        val idx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
                        if (idx >= 0 && cursor.moveToFirst()) cursor.getLong(idx).takeIf { it >= 0 } else null
                    }
                }
                filePath.startsWith("file://") ->
                    Uri.parse(filePath).path?.let { File(it).length() }
                else -> File(filePath).length()
            }
        } catch (_: Exception) { null }

        // A null or blank media type falls back to the generic binary type.
        val contentType = mediaType?.takeIf { it.isNotBlank() }
            ?: "application/octet-stream"

        return try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("Content-Type", contentType)
                if (!cacheControl.isNullOrBlank()) {
                    setRequestProperty("Cache-Control", cacheControl)
                }
                // 已知大小时使用 fixed-length streaming；大小未知时回退 chunked
                if (length != null && length >= 0) setFixedLengthStreamingMode(length) else setChunkedStreamingMode(0)
            }
            // use closes both the input and the connection's output stream after copying, before
            // the response code is read.
            stream.use { input ->
                connection.outputStream.use { output -> Analytics.copyStream(input, output) }
            }
            val code = connection.responseCode
            connection.disconnect()
            // Only 2xx counts as success; a 403, for example, becomes UPLOAD_FAILED with the
            // message "Upload failed: 403". Exceptions during connect or copy become NETWORK_ERROR
            // instead.
            if (code !in 200..299) {
                MediaResult(null, ErrorCode.UPLOAD_FAILED, "Upload failed: $code", 1)
            } else {
                MediaResult(null, null, null, 7)
            }
        } catch (_: Exception) {
            MediaResult(null, ErrorCode.NETWORK_ERROR, "Upload failed", 1)
        }
    }

    /**
     * The host set is rebuilt from the comma-separated string on every call; entries are trimmed
     * and lowercased, and empty ones are dropped.
     */
    companion object {
        // 白名单：只允许这些 host 执行上传
        fun allowedHosts(): Set<String> = "tos-s3-cn-beijing.volces.com,tos-s3-cn-beijing.ivolces.com,tos-cn-beijing.volces.com,tos-cn-beijing.ivolces.com,media-store.example,media-store-internal.example,media-store-s3.example,media-store-s3-internal.example".split(",")
            .flatMap { h -> listOf(h.trim().lowercase()) }
            .filter { it.isNotEmpty() }
            .toSet()

        fun rotateBitmap(bitmap: Bitmap, angle: Int): Bitmap {
            // An angle of 0 returns the same bitmap; any other angle makes a rotated, filtered
            // copy.
            if (angle == 0) return bitmap
            val matrix = Matrix().apply { postRotate(angle.toFloat()) }
            val out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // The source is recycled only when a new bitmap was produced, so callers must stop
            // using the argument after a non-zero rotation.
            if (out != bitmap) bitmap.recycle()
            return out
        }

        /**
         * A failed open, write or encode yields false. The stream is closed
         * either way.
         */
        fun saveAsJpeg(bitmap: Bitmap, file: File, quality: Int): Boolean = try {
            // The boolean comes from Bitmap.compress, which reports whether encoding succeeded.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }
        } catch (_: Exception) {
            false
        }
    }
}
