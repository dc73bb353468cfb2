/*
 * Immutable value grouping the settings of a native RTC hello: transport, call and mode strings,
 * media and experience enums, optional voice settings, the join payload, and two flags. Equality
 * compares the strings and rtc null-safely, the enums by identity and the booleans directly.
 * hashCode folds the fields in constructor order using a multiplier of 31.
 */
package app.rtc;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class NativeRtcHelloPayload {
    public final boolean answerGate;
    public final String callId;
    public final CallExperience callExperience;
    public final String callKind;
    public final boolean live2dEnabled;
    public final MediaMode mediaMode;
    public final NativeRtcJoinPayload rtc;
    public final String runtimeMode;
    /**
     * hashCode null-checks only s2sVoice. It calls hashCode directly on transport, mediaMode,
     * callExperience, turnControllerMode and rtc.
     */
    public final CallSettings s2sVoice;
    public final RealtimeMode turnControllerMode;
    public final String transport;

    public NativeRtcHelloPayload(String transport, String callId, String runtimeMode, String callKind, MediaMode mediaMode, CallExperience callExperience, CallSettings s2sVoice, RealtimeMode turnControllerMode, NativeRtcJoinPayload rtc, boolean answerGate, boolean live2dEnabled) {
        this.transport = transport;
        this.callId = callId;
        this.runtimeMode = runtimeMode;
        this.callKind = callKind;
        this.mediaMode = mediaMode;
        this.callExperience = callExperience;
        this.s2sVoice = s2sVoice;
        this.turnControllerMode = turnControllerMode;
        this.rtc = rtc;
        this.answerGate = answerGate;
        this.live2dEnabled = live2dEnabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeRtcHelloPayload)) {
            return false;
        }
        NativeRtcHelloPayload nativeRtcHelloPayload = (NativeRtcHelloPayload) obj;
        // Enums are compared with != because each constant is a single instance. The checks follow
        // the constructor's parameter order.
        if (!CrashUtils.equalsNullSafe(this.transport, nativeRtcHelloPayload.transport) || !CrashUtils.equalsNullSafe(this.callId, nativeRtcHelloPayload.callId) || !CrashUtils.equalsNullSafe(this.runtimeMode, nativeRtcHelloPayload.runtimeMode) || !CrashUtils.equalsNullSafe(this.callKind, nativeRtcHelloPayload.callKind) || this.mediaMode != nativeRtcHelloPayload.mediaMode || this.callExperience != nativeRtcHelloPayload.callExperience || this.s2sVoice != nativeRtcHelloPayload.s2sVoice || this.turnControllerMode != nativeRtcHelloPayload.turnControllerMode || !CrashUtils.equalsNullSafe(this.rtc, nativeRtcHelloPayload.rtc) || this.answerGate != nativeRtcHelloPayload.answerGate || this.live2dEnabled != nativeRtcHelloPayload.live2dEnabled) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The string chain starts from transport.hashCode() * 31, then folds in callId,
        // runtimeMode and callKind through HashUtil.combineString.
        int stringsHash = HashUtil.combineString(this.callKind, HashUtil.combineString(this.runtimeMode, HashUtil.combineString(this.callId, this.transport.hashCode() * 31, 31), 31), 31);
        // The chain continues as (stringsHash + mediaMode.hashCode()) * 31 +
        // callExperience.hashCode(), then multiplies by 31 again.
        int modesHash = (this.callExperience.hashCode() + ((this.mediaMode.hashCode() + stringsHash) * 31)) * 31;
        CallSettings callSettings = this.s2sVoice;
        // A null s2sVoice adds 0. turnControllerMode, rtc, answerGate and then live2dEnabled are
        // folded in, with live2dEnabled added last and not multiplied.
        return Boolean.hashCode(this.live2dEnabled) + HashUtil.combineBoolean(this.answerGate, (this.rtc.hashCode() + ((this.turnControllerMode.hashCode() + ((modesHash + (callSettings == null ? 0 : callSettings.hashCode())) * 31)) * 31)) * 31, 31);
    }

    @Override
    public final String toString() {
        return "NativeRtcHelloPayload(transport=" + this.transport + ", callId=" + this.callId + ", runtimeMode=" + this.runtimeMode + ", callKind=" + this.callKind + ", mediaMode=" + this.mediaMode + ", callExperience=" + this.callExperience + ", s2sVoice=" + this.s2sVoice + ", turnControllerMode=" + this.turnControllerMode + ", rtc=" + this.rtc + ", answerGate=" + this.answerGate + ", live2dEnabled=" + this.live2dEnabled + ")";
    }
}
