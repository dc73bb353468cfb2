/*
 * Uploads a file for a session to a given URL through the bridge's media saver, then sends back a
 * JSON success or error response under the request id. A blank optional value is passed on as
 * null.
 */
package app.bridge;

import org.json.JSONObject;

import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.media.MediaResult;
import kotlin.text.StringsKt;
import app.util.HashUtil;

public final class UploadTask implements Runnable {
    public final String filePath;
    public final MediaBridge handler;
    public final String requestId;
    public final String sessionId;
    public final String uploadUrl;
    public final String optionalValue;

    public UploadTask(MediaBridge mediaBridge, String sessionId, String uploadUrl, String filePath, String optionalValue, String requestId) {
        this.handler = mediaBridge;
        this.sessionId = sessionId;
        this.uploadUrl = uploadUrl;
        this.filePath = filePath;
        this.optionalValue = optionalValue;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        MediaBridge mediaBridge = this.handler;
        CrashUtils.checkParameterNotNull(mediaBridge, "this$0");
        String id = this.requestId;
        CrashUtils.checkParameterNotNull(id, "$requestId");
        String session = this.sessionId;
        // Session and URL must be non-null before uploading; filePath is passed on as is.
        CrashUtils.checkNotNull(session);
        String url = this.uploadUrl;
        CrashUtils.checkNotNull(url);
        String value = this.optionalValue;
        // Whitespace-only or empty values, such as "  ", reach upload as null.
        String normalizedValue = StringsKt.isBlank(value) ? null : value;
        MediaResult result = mediaBridge.mediaSaver.upload(session, url, this.filePath, normalizedValue);
        String defaultMessage = "Upload failed";
        String json;
        if (result.isSuccess()) {
            // Success carries no payload: data is explicitly JSON null.
            json = b_2.f(HashUtil.jsonOf("ok", true), "data", JSONObject.NULL, "toString(...)");
        } else {
            ErrorCode errorCode = result.error;
            // A missing error code becomes IO_ERROR, and a missing message leaves "Upload failed"
            // in place.
            ErrorCode effectiveCode = errorCode == null ? ErrorCode.IO_ERROR : errorCode;
            String message = result.message;
            if (message != null) {
                defaultMessage = message;
            }
            json = CrashUtils.buildErrorResponse(effectiveCode, defaultMessage, null);
        }
        // Both outcomes are dispatched under the same request id.
        mediaBridge.dispatchResult(id, json);
    }
}
