/*
 * A zero-argument action with two behaviours, chosen by mode. Mode 0 asks a MediaBridge's picker
 * for up to value images and waits at most 120 seconds for them. Any other mode reports value as
 * an engine error code to an RtcClient and returns Unit. The meaning of target and value depends
 * on mode.
 */
package app.bridge;

import com.ss.bytertc.engine.data.CameraId;

import java.util.concurrent.TimeUnit;

import app.media.MediaPicker;
import app.media.MediaResult;
import app.media.PendingRequest;
import app.media.PickerLauncher;
import app.media.RequestType;
import app.rtc.RtcClient;
import app.rtc.RtcException;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import app.util.HashUtil;

public final class MediaSelectionSupplier extends Lambda implements Function0 {
    public final int mode;
    /**
     * Cast to MediaBridge in mode 0 and to RtcClient otherwise; a mismatched object throws
     * ClassCastException.
     */
    public final Object target;
    /**
     * Maximum image count in mode 0, engine error code in any other mode.
     */
    public final int value;

    public MediaSelectionSupplier(Object target, int value, int mode) {
        super(0);
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        try {
            int i = this.mode;
            int number = this.value;
            Object obj = this.target;
            switch (i) {
                case 0: {
                    MediaPicker mediaPicker = ((MediaBridge) obj).mediaPicker;
                    mediaPicker.getClass();
                    MediaResult result;
                    // Only counts 1 to 5 are accepted; 0 or 6, for example, returns INVALID_PARAMS
                    // without starting a request.
                    if (number >= 1 && number <= 5) {
                        PendingRequest pendingRequest = mediaPicker.startRequest(RequestType.PICK_IMAGES, number);
                        if (pendingRequest == null) {
                            result = new MediaResult(null, ErrorCode.BUSY, "Another media request is in progress", 1);
                        } else {
                            mediaPicker.activity.runOnUiThread(new PickerLauncher(mediaPicker, 3));
                            TimeUnit unit = TimeUnit.SECONDS;
                            // On timeout the pending request is cleared, so a later request is not
                            // refused as busy, and CANCELLED is returned.
                            if (!pendingRequest.latch.await(120L, unit)) {
                                mediaPicker.clearPending(pendingRequest);
                                result = new MediaResult(null, ErrorCode.CANCELLED, "Media request timeout", 1);
                            } else {
                                // batchResult is read only after the latch opens; if it is still
                                // null, nothing was selected, which is also reported as CANCELLED.
                                result = pendingRequest.batchResult;
                                if (result == null) {
                                    result = new MediaResult(null, ErrorCode.CANCELLED, "No media selected", 1);
                                }
                            }
                        }
                    } else {
                        result = new MediaResult(null, ErrorCode.INVALID_PARAMS, "maxCount must be between 1 and 5", 1);
                    }
                    return result;
                }
                default: {
                    RtcClient rtcClient = (RtcClient) obj;
                    CameraId id = RtcClient.DEFAULT_CAMERA_ID;
                    rtcClient.getClass();
                    // The message is built from the fixed prefix and the numeric code.
                    RtcClient.reportError(rtcClient, new RtcException("RTC_ENGINE_ERROR", HashUtil.concat("RTCEngine error: ", number)));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, including checked ones from the wait, propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
