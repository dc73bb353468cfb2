/*
 * Packs several unrelated one-argument callbacks into one Function1 class: kind chooses the
 * behaviour, and target holds the value it closes over. The type of target differs per kind
 * (NativeBridge, RtcClient, Map, Function1, RealtimeConnectionManager, ArrayList, Function0 or
 * text). invoke switches on kind and casts both input and target, so a target of the wrong type
 * for its kind fails with ClassCastException. Kinds 4 and 6 hand off to record, which switches on
 * kind again: kind 4 logs and reconnects, and kind 6 falls to the default branch and appends to a
 * list.
 */
package app.bridge;

import android.media.AudioDeviceInfo;

import com.ss.bytertc.engine.data.CameraId;

import app.crash3.CrashUtils;
import kotlin.ranges.IntRange;
import app.realtime.RealtimeConnectionManager;
import app.rtc.RtcClient;

import kotlin.jvm.internal.Lambda;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.update.UpdateDecision;

/** Single-argument function whose behaviour is selected by {@code kind}; {@code target} is the captured value. */
public final class MultiLambda extends Lambda implements Function1 {
    public final int kind;
    public final Object target;

    public MultiLambda(int kind, Object target) {
        // Arity 1, since invoke takes one argument.
        super(1);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object input) {
        Unit unit = Unit.INSTANCE;
        int kind = this.kind;
        Object captured = this.target;
        switch (kind) {
            case 0:
                UpdateDecision decision = (UpdateDecision) input;
                CrashUtils.checkParameterNotNull(decision, "decision");
                // A message is posted only when no update is needed; the first text is used when a
                // manifest is present, and the second when there is none.
                if (!decision.shouldUpdate) {
                    String msg = decision.manifest != null ? "已是最新版本" : "检查失败，请稍后重试";
                    NativeBridge bridge = (NativeBridge) captured;
                    // The message goes to the bridge's main handler rather than being delivered on
                    // the calling thread.
                    bridge.mainHandler.post(new androidx.activity.p_2(bridge, 11, msg));
                }
                break;
            case 1:
                AudioDeviceInfo deviceInfo = (AudioDeviceInfo) input;
                RtcClient rtcClient = (RtcClient) captured;
                CameraId cameraId = RtcClient.DEFAULT_CAMERA_ID;
                rtcClient.getClass();
                // Returns the name RtcClient gives for the device's type code.
                String deviceTypeName = RtcClient.audioDeviceTypeName(deviceInfo.getType());
                return deviceTypeName;
            case 2:
                String key = (String) input;
                CrashUtils.checkParameterNotNull(key, "it");
                Map map = (Map) captured;
                CrashUtils.checkParameterNotNull(map, "<this>");
                Object value = map.get(key);
                // A key mapped to null is returned as null, but an absent key throws.
                if (value == null && !map.containsKey(key)) {
                    throw new NoSuchElementException("Key " + key + " is missing in the map.");
                }
                return (CharSequence) value;
            case 3:
            case 8:
            default:
                // Maps the throwable; keeps the mapped one only if its message still matches the original.
                Throwable error = (Throwable) input;
                Function1 function1 = (Function1) captured;
                Object result = null;
                try {
                    // The mapped throwable is kept only when its message equals the original's
                    // message or the original's toString; otherwise the result becomes null. If
                    // the mapper itself throws, the failure is caught and the method also returns
                    // null.
                    Throwable throwable = (Throwable) function1.invoke(error);
                    if (!CrashUtils.equalsNullSafe(error.getMessage(), throwable.getMessage()) && !CrashUtils.equalsNullSafe(throwable.getMessage(), error.toString())) {
                        throwable = null;
                    }
                    result = throwable;
                } catch (Throwable failure) {
                    result = kotlin.ResultKt.createFailure(failure);
                }
                return result instanceof kotlin.Result.Failure ? null : (Throwable) result;
            case 4:
                record((String) input);
                return unit;
            case 5:
                // Prints a placeholder when the element is the collection itself, instead of
                // recursing into the collection's own string form.
                return input == captured ? "(this Collection)" : String.valueOf(input);
            case 6:
                record((String) input);
                return unit;
            case 7:
                CrashUtils.checkParameterNotNull(input, "it");
                // Ignores the input beyond the null check and returns whatever the captured
                // Function0 produces.
                return ((Function0) captured).invoke();
            case 9:
                String prefix = (String) input;
                CrashUtils.checkParameterNotNull(prefix, "line");
                return androidx.activity.b_2.e(new StringBuilder(), (String) captured, prefix);
            case 10:
                IntRange range = (IntRange) input;
                CrashUtils.checkParameterNotNull(range, "it");
                // Takes the slice of the captured text covered by the range, with both ends
                // included; for "hello" and 1..3 the result is "ell".
                return StringsKt.substring((CharSequence) captured, range);
        }
        return unit;
    }

    public final void record(String text) {
        Object captured = this.target;
        switch (this.kind) {
            case 4:
                CrashUtils.checkParameterNotNull(text, "r");
                // Logs the retry reason together with the scheduler's last delay before
                // reconnecting, so the logged backoff is the value held at the moment this runs.
                EventTracker.logEvent("realtime_notifications_retry", MapsKt.mapOf(new Pair("reason", text), new Pair("backoff_ms", ((RealtimeConnectionManager) captured).reconnectScheduler.lastDelayMs)));
                ((RealtimeConnectionManager) captured).connect(text);
                return;
            default:
                CrashUtils.checkParameterNotNull(text, "it");
                ((ArrayList) captured).add(text);
                return;
        }
    }
}
