/*
 * Carries three one-shot callbacks selected by mode, each taking its context from the target,
 * secondary and payload fields. Mode 0 turns a native call start result into a bridge reply. Mode
 * 1 handles the URI chosen for saving a downloaded image. Mode 2 continues or fails a camera
 * request once a permission answer arrives. Failures are rethrown unchanged through sneakyThrow,
 * so checked JSON exceptions can escape invoke.
 */
package app.bridge;

import android.net.Uri;

import androidx.activity.b_2;

import app.crash3.CrashUtils;
import app.media.MediaPicker;
import app.media.PendingRequest;
import app.rtc.NativeRtcCallSessionError;
import app.rtc.RtcCallSession;
import app.webview2.ActivityTask;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import app.util.HashUtil;
import org.json.JSONObject;

public final class ResultCallback extends Lambda implements Function1 {
    public final int mode;
    public final Object target;
    public final Object secondary;
    public final Object payload;

    public ResultCallback(Object target, Object secondary, Object payload, int mode) {
        super(1);
        this.mode = mode;
        this.target = target;
        this.secondary = secondary;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p1) {
        try {
            int mode = this.mode;
            String dispatchPayload;
            switch (mode) {
        case 0: {
            NativeRtcCallSessionError error = (NativeRtcCallSessionError) p1;
            String bridgeCallId = (String) payload;
            NativeCallBridge bridge = (NativeCallBridge) target;
            // A null error means the start succeeded, and it is answered as ok with null data.
            if (error == null) {
                dispatchPayload = b_2.f(
                    HashUtil.createResponse("ok", true),
                    "data",
                    JSONObject.NULL,
                    "toString(...)"
                );
            } else {
                RtcCallSession session = (RtcCallSession) secondary;
                // Only the session this callback was built for is cleared. If a newer call has
                // already replaced it, the bridge state is left alone and only the error is
                // reported.
                if (bridge.session == session) {
                    bridge.session = null;
                    bridge.resetCallState();
                }
                String code = error.code;
                String message = error.message;
                CrashUtils.checkParameterNotNull(code, "code");
                CrashUtils.checkParameterNotNull(message, "message");
                dispatchPayload = new JSONObject()
                    .put("ok", false)
                    .put("error", new JSONObject().put("code", code).put("message", message))
                    .toString();
                CrashUtils.checkExpressionValueIsNotNull(
                    dispatchPayload,
                    "toString(...)"
                );
            }
            NativeCallBridge bridge2 = (NativeCallBridge) target;
            String bridgeCallId2 = bridgeCallId;
            bridge2.dispatchBridgeResult(bridgeCallId2, dispatchPayload);
            return Unit.INSTANCE;
        }
        case 1: {
            Uri uri = (Uri) p1;
            String requestId = (String) payload;
            DownloadedImage image = (DownloadedImage) target;
            MediaBridge bridge = (MediaBridge) secondary;
            // A null URI means the save was cancelled, so the temporary download is deleted and
            // SAVE_CANCELLED is sent back under the same request id.
            if (uri == null) {
                image.file.delete();
                JSONObject saveCancelledError = new JSONObject();
                saveCancelledError.put("code", "SAVE_CANCELLED");
                saveCancelledError.put("message", "Image save cancelled");
                bridge.dispatchResult(
                    requestId,
                    HashUtil.createResponseString(
                        "ok",
                        false,
                        "error",
                        saveCancelledError,
                        "toString(...)"
                    )
                );
            } else {
                // Writing to the chosen URI runs on a new thread, with the bridge, image and
                // request id passed along.
                new Thread(new ActivityTask(bridge, image, uri, requestId)).start();
            }
            return Unit.INSTANCE;
        }
        default: {
            boolean granted = (Boolean) p1;
            MediaPicker picker = (MediaPicker) target;
            PendingRequest request = (PendingRequest) payload;
            // The request counts only if it is still the picker's pending one; a request replaced
            // or cleared in the meantime is dropped without any reply. Here dispatchPayload is
            // only used as a non-null flag.
            synchronized (picker.lock) {
                dispatchPayload = picker.pendingRequest == request ? "1" : null;
            }
            if (dispatchPayload != null) {
                if (granted) {
                    ((Function0) secondary).invoke();
                } else {
                    ((MediaPicker) target).failRequest(
                        ErrorCode.PERMISSION_DENIED,
                        "Camera permission denied"
                    );
                }
            }
            return Unit.INSTANCE;
        }
    }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Rethrows any Throwable without wrapping it; erased generics mean the checked exception needs
     * no throws clause on invoke.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
