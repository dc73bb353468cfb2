/*
 * Describes the calling client to the RTC service: a fixed platform and build id, the app version,
 * the media and call modes, and a feature-flag list built from those two modes. The constructor is
 * the only place features is set, so the list always follows mediaMode and callExperience. equals
 * and hashCode use platform, appVersion, buildId, mediaMode and callExperience but not features;
 * since equal modes always build equal lists, leaving features out changes no result.
 */
package app.rtc;

import kotlin.collections.CollectionsKt;
import kotlin.NoWhenBranchMatchedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.crash3.CrashUtils;
import app.util.HashUtil;

public final class ClientInfo {
    public final String platform;
    public final String appVersion;
    public final MediaMode mediaMode;
    public final CallExperience callExperience;
    public final String buildId;
    public final ArrayList features;

    public ClientInfo(String str, MediaMode mediaMode, CallExperience callExperience) {
        this.appVersion = str;
        this.mediaMode = mediaMode;
        this.callExperience = callExperience;
        this.platform = "android";
        this.buildId = "34";
        // Features are chosen by the media mode's ordinal: 0 gets only rtc_answer_gate_v1, 1 also
        // gets rtc_ai_video_v1, and any other ordinal throws NoWhenBranchMatchedException. For
        // example, ordinal 1 with S2S_FAST ends as [rtc_answer_gate_v1, rtc_ai_video_v1,
        // s2s_fast_call_v1, turn_emotion_open_v1].
        int ordinal = mediaMode.ordinal();
        List list;
        if (ordinal != 0) {
            if (ordinal != 1) {
                throw new NoWhenBranchMatchedException();
            }
            list = CrashUtils.listOfArgs(new String[]{"rtc_answer_gate_v1", "rtc_ai_video_v1"});
        } else {
            list = CrashUtils.singletonListOf("rtc_answer_gate_v1");
        }
        if (callExperience == CallExperience.S2S_FAST) {
            list = (ArrayList) CollectionsKt.plus((Collection) list, "s2s_fast_call_v1");
        }
        // turn_emotion_open_v1 is added for every mode, after the optional s2s flag, so it is
        // always the last entry.
        this.features = (ArrayList) CollectionsKt.plus((Collection) list, "turn_emotion_open_v1");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClientInfo)) {
            return false;
        }
        ClientInfo clientInfo = (ClientInfo) obj;
        return CrashUtils.equalsNullSafe(this.platform, clientInfo.platform) && CrashUtils.equalsNullSafe(this.appVersion, clientInfo.appVersion) && CrashUtils.equalsNullSafe(this.buildId, clientInfo.buildId) && this.mediaMode == clientInfo.mediaMode && this.callExperience == clientInfo.callExperience;
    }

    @Override
    public final int hashCode() {
        int iA = HashUtil.combineString(this.appVersion, this.platform.hashCode() * 31, 31);
        String str = this.buildId;
        return this.callExperience.hashCode() + ((this.mediaMode.hashCode() + ((iA + (str == null ? 0 : str.hashCode())) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The printed label is NativeRtcClientInfo, and features is not printed.
        StringBuilder sb = new StringBuilder("NativeRtcClientInfo(platform=");
        sb.append(this.platform);
        sb.append(", appVersion=");
        sb.append(this.appVersion);
        sb.append(", buildId=");
        sb.append(this.buildId);
        sb.append(", mediaMode=");
        sb.append(this.mediaMode);
        sb.append(", callExperience=");
        sb.append(this.callExperience);
        sb.append(')');
        return sb.toString();
    }
}
