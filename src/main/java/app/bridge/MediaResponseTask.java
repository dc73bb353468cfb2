/*
 * Runs a media action on the calling thread and sends its outcome back as a JSON response under a
 * request id. Mode 0 expects one picked item; any other mode expects a batch whose items become a
 * files array. A failed or empty result becomes an error response, and the response goes to
 * MediaBridge.dispatchResult whenever nothing throws first.
 */
package app.bridge;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import androidx.activity.b_2;
import app.crash3.CrashUtils;
import app.media.MediaPickBatchPayload;
import app.media.MediaPickPayload;
import app.media.MediaResult;
import kotlin.jvm.functions.Function0;
import app.util.HashUtil;

public final class MediaResponseTask implements Runnable {
    /**
     * 0 means the action yields a MediaPickPayload; any other value means a MediaPickBatchPayload.
     */
    public final int mode;
    public final Function0 action;
    public final MediaBridge handler;
    public final String requestId;

    public MediaResponseTask(Function0 callback, MediaBridge mediaBridge, String requestId, int mode) {
        this.mode = mode;
        this.action = callback;
        this.handler = mediaBridge;
        this.requestId = requestId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        try {
            int i = this.mode;
            String json;
            Object data;
            ErrorCode errorCode;
            String message;
            String defaultMessage = "Media failed";
            if (i != 0) {
                Function0 callback = this.action;
                CrashUtils.checkParameterNotNull(callback, "$action");
                MediaBridge mediaBridge = this.handler;
                CrashUtils.checkParameterNotNull(mediaBridge, "this$0");
                String id = this.requestId;
                CrashUtils.checkParameterNotNull(id, "$requestId");
                // The action supplies the MediaResult, for example a MediaRequestSupplier or the
                // mode-0 MediaSelectionSupplier.
                MediaResult result = (MediaResult) callback.invoke();
                // A success with null data counts as failure and takes the error branch.
                if (result.isSuccess() && (data = result.data) != null) {
                    JSONArray files = new JSONArray();
                    // files is cast to a list of MediaPickPayload; any other element type fails
                    // with ClassCastException while iterating.
                    for (MediaPickPayload mediaInfo : (List<MediaPickPayload>) ((MediaPickBatchPayload) data).files) {
                        files.put(MediaBridge.mediaPayloadToJson(mediaInfo));
                    }
                    // Builds ok true with data set to an object whose files array has one JSON
                    // entry per item.
                    Object payload = new JSONObject().put("files", files);
                    json = b_2.f(HashUtil.jsonOf("ok", true), "data", payload == null ? JSONObject.NULL : payload,
                            "toString(...)");
                } else {
                    errorCode = result.error;
                    // A missing code defaults to IO_ERROR and a missing message to "Media failed",
                    // so every error response carries both.
                    if (errorCode == null) {
                        errorCode = ErrorCode.IO_ERROR;
                    }
                    message = result.message;
                    if (message != null) {
                        defaultMessage = message;
                    }
                    json = CrashUtils.buildErrorResponse(errorCode, defaultMessage, null);
                }
                // Success and error JSON alike go back under the id captured at construction.
                mediaBridge.dispatchResult(id, json);
            } else {
                Function0 callback = this.action;
                CrashUtils.checkParameterNotNull(callback, "$action");
                MediaBridge mediaBridge = this.handler;
                CrashUtils.checkParameterNotNull(mediaBridge, "this$0");
                String id = this.requestId;
                CrashUtils.checkParameterNotNull(id, "$requestId");
                MediaResult mediaResult = (MediaResult) callback.invoke();
                if (mediaResult.isSuccess() && (data = mediaResult.data) != null) {
                    // Single item: data is the JSON of that one payload, not an array.
                    json = HashUtil.buildJsonString("ok", true, "data", MediaBridge.mediaPayloadToJson((MediaPickPayload) data), "toString(...)");
                } else {
                    errorCode = mediaResult.error;
                    if (errorCode == null) {
                        errorCode = ErrorCode.IO_ERROR;
                    }
                    message = mediaResult.message;
                    if (message != null) {
                        defaultMessage = message;
                    }
                    json = CrashUtils.buildErrorResponse(errorCode, defaultMessage, null);
                }
                mediaBridge.dispatchResult(id, json);
            }
        } catch (Throwable thrown) {
            // Any throwable from the action or the dispatch leaves run unchanged, checked
            // exceptions included.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
