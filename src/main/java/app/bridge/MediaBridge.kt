/*
 * Routes named media calls from a web page to native pickers, an image compressor and a
 * remote-image saver, and answers each call with a JSON string. Slow calls start a background
 * thread and return at once with pending true and a fresh requestId. That thread later hands its
 * JSON result to dispatchResult, which posts a script to the WebView so the page can match the
 * result to the requestId. compressImage is the only call that finishes its real work before
 * returning. Remote saves run downloadImage, then validateImage, then saveToPhotoLibrary, and
 * every URL and redirect hop must pass isAllowedUrl.
 */
package app.bridge

import android.content.ContentValues
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebView
import app.crash3.CrashUtils
import app.media.ImageCompressOptions
import app.media.ImagePayload
import app.media.MediaPickPayload
import app.media.MediaPicker
import app.rtc.ImageUploader
import app.webview2.ReloadFunction
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

class MediaBridge(
    @JvmField val webView: WebView,
    @JvmField val mediaPicker: MediaPicker,
    val imageCompressor: ImageUploader,
    @JvmField val mediaSaver: ImageUploader,
    val resultSink: ReloadFunction,
) {
    /**
     * Application context, used for the cache directory and the content resolver.
     */
    val context: Context = webView.context.applicationContext

    /**
     * Params are read with opt getters, so a missing key yields an empty string or the stated
     * default instead of throwing.
     */
    fun dispatchCall(method: String, params: JSONObject): String {
        return when (method) {
            "pickImage" -> launchPicker(MediaRequestSupplier(this, 1))
            "pickMedia" -> launchPicker(MediaRequestSupplier(this, 2))
            "pickImages" -> {
                // Defaults to 5 when absent; the inclusive range check rejects 0 or 6 and accepts
                // 3.
                val maxCount = params.optInt("maxCount", 5)
                if (maxCount !in 1..5) {
                    return CrashUtils.buildErrorResponse(
                        ErrorCode.INVALID_PARAMS,
                        "maxCount must be between 1 and 5",
                        null,
                    )
                }
                val supplier = MediaSelectionSupplier(this, maxCount, 0)
                val requestId = UUID.randomUUID().toString()
                // The response below is built and returned before this thread has produced
                // anything.
                Thread(MediaResponseTask(supplier, this, requestId, 1)).start()
                JSONObject().put("ok", true).put(
                    "data",
                    JSONObject().put("pending", true).put("requestId", requestId),
                ).toString()
            }
            "recordVideo" -> launchPicker(MediaRequestSupplier(this, 3))
            "takePhoto" -> launchPicker(MediaRequestSupplier(this, 4))
            "captureMedia" -> launchPicker(MediaRequestSupplier(this, 0))
            "uploadToPresign" -> {
                val uploadUrl = params.optString("uploadUrl")
                val filePath = params.optString("filePath")
                // optString returns an empty string for an absent key, so this one check catches
                // both missing and whitespace-only values.
                if (uploadUrl.isBlank() || filePath.isBlank()) {
                    return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Missing uploadUrl or filePath", null)
                }
                // Both are optional and are passed on as empty strings when absent.
                val mime = params.optString("mime")
                val cacheControl = params.optString("cacheControl")
                val requestId = UUID.randomUUID().toString()
                Thread(UploadTask(this, uploadUrl, filePath, mime, cacheControl, requestId)).start()
                JSONObject().put("ok", true).put("data", JSONObject().put("pending", true).put("requestId", requestId)).toString()
            }
            "compressImage" -> {
                val uri = params.optString("uri")
                if (uri.isBlank()) {
                    return CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, "Missing uri", null)
                }
                // The defaults of 1280 and 85 are passed through without a range check here.
                val maxSize = params.optInt("maxSize", 1280)
                val quality = params.optInt("quality", 85)
                val result = imageCompressor.compress(uri, ImageCompressOptions(maxSize, quality))
                // The as? cast gives null when data is not an ImagePayload, which sends the call
                // to the error branch even if isSuccess is true.
                val payload = result.data as? ImagePayload
                if (result.isSuccess() && payload != null) {
                    JSONObject().put("ok", true).put(
                        "data",
                        JSONObject()
                            .put("filePath", payload.filePath)
                            .put("mime", payload.mime)
                            .put("size", payload.size)
                            .put("width", payload.width)
                            .put("height", payload.height),
                    ).toString()
                } else {
                    CrashUtils.buildErrorResponse(result.error ?: ErrorCode.IO_ERROR, result.message ?: "Compress failed", null)
                }
            }
            "saveRemoteImage" -> {
                // Trimming first means surrounding whitespace cannot make an otherwise valid URL
                // fail to parse.
                val url = params.optString("url").trim()
                // This checks only the initial URL; downloadImage checks it again along with every
                // redirect target.
                if (!isAllowedUrl(url)) {
                    return JSONObject().put("ok", false)
                        .put("error", JSONObject().put("code", "INVALID_PARAMS").put("message", "Invalid url"))
                        .toString()
                }
                val requestId = UUID.randomUUID().toString()
                Thread { saveRemoteImage(requestId, url) }.start()
                JSONObject().put("ok", true).put(
                    "data",
                    JSONObject().put("pending", true).put("requestId", requestId),
                ).toString()
            }
            else -> CrashUtils.buildErrorResponse(ErrorCode.UNSUPPORTED, "Unsupported media method: $method", null)
        }
    }

    /**
     * Shared by every single-pick and capture method; only the supplier differs between them.
     */
    fun launchPicker(supplier: MediaRequestSupplier): String {
        val requestId = UUID.randomUUID().toString()
        Thread(MediaResponseTask(supplier, this, requestId, 0)).start()
        return JSONObject().put("ok", true).put(
            "data",
            JSONObject().put("pending", true).put("requestId", requestId),
        ).toString()
    }

    fun dispatchResult(requestId: String, result: String) {
        // Results that are not valid JSON are reported to the page as an IO error
        val resultJson = try {
            JSONObject(result)
        } catch (_: Exception) {
            JSONObject().put("ok", false)
                .put("error", JSONObject().put("code", "IO_ERROR").put("message", "Invalid bridge result"))
        }
        // The result is embedded as a JSON literal. The && guard makes the script do nothing if
        // the page has not defined the dispatcher.
        val script = "window.__nativeBridgeDispatch && window.__nativeBridgeDispatch(" +
            JSONObject().put("requestId", requestId).put("result", resultJson) + ");"
        // post queues the runnable on the WebView's UI thread, which is needed because
        // dispatchResult is reached from background threads.
        webView.post(androidx.activity.p_2(this, 8, script))
    }

    // Downloads the image and saves it to the photo library, then answers the page. Failures carry
    // the BridgeException code, anything else is an IO_ERROR.
    fun saveRemoteImage(requestId: String, url: String) {
        val result = try {
            val image = downloadImage(url)
            // The inner finally deletes the temp file whether the save succeeds or throws.
            // downloadImage removes its own file when the download itself fails.
            try {
                saveToPhotoLibrary(image)
            } finally {
                image.file.delete()
            }
            // On success the page receives ok true with data set to JSON null.
            JSONObject().put("ok", true).put("data", JSONObject.NULL).toString()
        } catch (error: BridgeException) {
            JSONObject().put("ok", false)
                .put("error", JSONObject().put("code", error.code).put("message", error.message))
                .toString()
        } catch (error: Exception) {
            CrashUtils.buildErrorResponse(ErrorCode.IO_ERROR, error.message ?: "Save failed", null)
        }
        // Every caught outcome reaches this call, so the pending requestId is answered with either
        // success or an error.
        dispatchResult(requestId, result)
    }

    fun downloadImage(url: String): DownloadedImage {
        var current = URL(url)
        var redirects = 0
        // Redirects are followed manually so every hop is checked against the allowed hosts
        while (true) {
            // On the first pass this rechecks the original URL. On later passes it checks each
            // redirect target, so a hop to an http URL or to an unlisted host is rejected.
            if (!isAllowedUrl(current.toString())) {
                throw BridgeException("INVALID_PARAMS", "Untrusted image redirect")
            }
            val connection = current.openConnection() as? HttpURLConnection
                ?: throw BridgeException("DOWNLOAD_FAILED", "Unsupported image connection")
            try {
                // With automatic redirects off, a 3xx status reaches the code below instead of
                // being followed without a host check.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                connection.useCaches = false
                connection.requestMethod = "GET"
                connection.setRequestProperty("Accept", "image/*")
                // Reading responseCode sends the request.
                val status = connection.responseCode
                if (status in 300..399) {
                    // The check uses the value before the increment. Redirects one to five see 0
                    // through 4 and are followed, and the sixth sees 5 and throws.
                    if (redirects++ >= 5) {
                        throw BridgeException("DOWNLOAD_FAILED", "Too many image redirects")
                    }
                    val location = connection.getHeaderField("Location")?.trim().orEmpty()
                    if (location.isEmpty()) {
                        throw BridgeException("DOWNLOAD_FAILED", "Image redirect missing location")
                    }
                    // Resolving against current turns a relative Location such as /img/a.png into
                    // an absolute URL on the same host. continue still runs the finally, so this
                    // connection is closed first.
                    current = URL(current, location)
                    continue
                }
                if (status !in 200..299) {
                    throw BridgeException("DOWNLOAD_FAILED", "Status $status")
                }
                // For example, "image/JPEG; charset=x" becomes "image/jpeg". A missing header
                // becomes an empty string and is rejected below.
                val mime = connection.contentType?.substringBefore(";")?.trim()?.lowercase().orEmpty()
                if (!mime.startsWith("image/")) {
                    throw BridgeException("INVALID_IMAGE", "Non-image response")
                }
                // 20971520 is 20 × 1024 × 1024. contentLengthLong is -1 when the length is
                // unknown, so such responses pass here and are capped by the read loop.
                if (connection.contentLengthLong > 20971520L) {
                    throw BridgeException("INVALID_IMAGE", "Image too large")
                }
                val file = File.createTempFile("remote-image-", ".download", context.cacheDir)
                try {
                    var total = 0L
                    connection.inputStream.use { input ->
                        file.outputStream().use { output ->
                            val buffer = ByteArray(8 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) {
                                    break
                                }
                                total += read.toLong()
                                // The running total is checked before each write, so the file
                                // never holds more than the cap.
                                if (total > 20971520L) {
                                    throw BridgeException("INVALID_IMAGE", "Image too large")
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // A 2xx response with an empty body is rejected before any decoding is tried.
                    if (total <= 0L) {
                        throw BridgeException("INVALID_IMAGE", "Empty image payload")
                    }
                    validateImage(file)
                    return DownloadedImage(file, mime, extensionForMime(mime))
                } catch (error: Exception) {
                    file.delete()
                    throw error
                }
            } finally {
                // Runs on return, throw and continue alike, so each hop's connection is released.
                connection.disconnect()
            }
        }
    }

    /**
     * A null stream from the resolver becomes SAVE_FAILED. Both streams are closed by use even if
     * the copy throws.
     */
    fun copyToUri(image: DownloadedImage, target: Uri) {
        val output = context.contentResolver.openOutputStream(target, "w")
            ?: throw BridgeException("SAVE_FAILED", "Failed to open save destination")
        output.use { stream ->
            FileInputStream(image.file).use { input -> input.copyTo(stream) }
        }
    }

    fun saveToPhotoLibrary(image: DownloadedImage) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, buildDisplayName(image.extension))
            put(MediaStore.Images.Media.MIME_TYPE, image.mime)
            put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Isle")
            // IS_PENDING 1 keeps the new MediaStore item hidden from other apps until it is set to
            // 0 below.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // insert returns null when the row cannot be created.
        val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw BridgeException("SAVE_FAILED", "Failed to create photo library item")
        try {
            val output = resolver.openOutputStream(target, "w")
                ?: throw BridgeException("SAVE_FAILED", "Failed to open photo library item")
            output.use { stream ->
                FileInputStream(image.file).use { input -> input.copyTo(stream) }
            }
            val published = ContentValues().apply {
                put(MediaStore.Images.Media.IS_PENDING, 0)
            }
            // Publishing must report exactly one updated row; any other count is treated as a
            // failure.
            if (resolver.update(target, published, null, null) != 1) {
                throw BridgeException("SAVE_FAILED", "Failed to publish photo library item")
            }
        } catch (error: Exception) {
            // Removes the pending item after any failure, so no hidden half-written entry is left
            // behind, and then rethrows.
            resolver.delete(target, null, null)
            throw error
        }
    }

    /**
     * A string that does not parse as a URL is caught and reported as not allowed.
     */
    fun isAllowedUrl(value: String): Boolean {
        return try {
            val url = URL(value)
            if (url.protocol != "https") {
                return false
            }
            val host = url.host.trim().lowercase()
            // A host matches a listed entry exactly or as a subdomain. With cdn.app.example
            // listed, x.cdn.app.example matches through the ".$it" suffix, while xcdn.app.example
            // does not.
            host.isNotEmpty() && allowedHosts.any { host == it || host.endsWith(".$it") }
        } catch (_: Exception) {
            false
        }
    }

    // Hosts, and their subdomains, that remote images may be downloaded from
    val allowedHosts: Set<String> =
        buildSet {
            "app.example".split(",").forEach { add(it) }
            "assets-1.app.example,assets-2.app.example,assets-3.app.example,assets-4.app.example,tos-s3-cn-beijing.volces.com,tos-s3-cn-beijing.ivolces.com,tos-cn-beijing.volces.com,tos-cn-beijing.ivolces.com,cdn.app.example,turing.captcha.qcloud.com,ca.turing.captcha.qcloud.com,turing.captcha.gtimg.com,global.turing.captcha.gtimg.com,cloudcache.tencentcs.com,rce.tencentrio.com"
                .split(",").forEach { add(it) }
            // Once the set is built, each entry is trimmed and lowercased and empty entries are
            // dropped, so the comparison with the lowercased host in isAllowedUrl is exact.
            add(URL("https://app.example").host)
        }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    companion object {
        @JvmStatic
        fun buildDisplayName(extension: String): String {
            // Produces a name such as isle-<millis>-<first 8 UUID chars>.png. The UUID part keeps
            // two saves in the same millisecond distinct.
            val now = System.currentTimeMillis()
            val suffix = UUID.randomUUID().toString().take(8)
            return "isle-$now-$suffix.$extension"
        }

        @JvmStatic
        fun mediaPayloadToJson(payload: MediaPickPayload): JSONObject {
            // These four keys are always written.
            val json = JSONObject()
                .put("filePath", payload.filePath)
                .put("mime", payload.mime)
                .put("size", payload.size)
                .put("kind", payload.kind)
            // Optional fields are added only when non-null, so the page sees an absent key rather
            // than a JSON null.
            payload.width?.let { json.put("width", it) }
            payload.height?.let { json.put("height", it) }
            payload.previewUrl?.let { json.put("previewUrl", it) }
            payload.durationMs?.let { json.put("durationMs", it) }
            payload.posterFilePath?.let { json.put("posterFilePath", it) }
            payload.posterSize?.let { json.put("posterSize", it) }
            payload.posterPreviewUrl?.let { json.put("posterPreviewUrl", it) }
            return json
        }

        @JvmStatic
        fun extensionForMime(mime: String): String {
            // Matching is exact, so it relies on the lowercased mime that downloadImage produces.
            // An unlisted type such as image/bmp falls to "img".
            return when (mime) {
                "image/jpeg", "image/jpg" -> "jpg"
                "image/png" -> "png"
                "image/webp" -> "webp"
                "image/gif" -> "gif"
                "image/heic", "image/heif" -> "heic"
                "image/avif" -> "avif"
                else -> "img"
            }
        }

        // Reads only the image bounds and rejects undecodable or oversized images
        @JvmStatic
        fun validateImage(file: File) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, no pixels are allocated and only outWidth and outHeight
            // are filled. An undecodable file leaves them non-positive, which fails the check
            // below.
            BitmapFactory.decodeFile(file.absolutePath, options)
            val width = options.outWidth
            val height = options.outHeight
            // Each side must be 1 to 32768 and the pixel count at most 100000000. For example,
            // 12000 × 9000 gives 108000000 and is rejected even though both sides are within
            // range.
            if (width <= 0 || height <= 0 || width > 32768 || height > 32768 ||
                width.toLong() * height > 100000000L
            ) {
                throw BridgeException("INVALID_IMAGE", "Invalid image payload")
            }
        }
    }
}
