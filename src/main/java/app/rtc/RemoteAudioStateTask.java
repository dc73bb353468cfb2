/*
 * Deferred task with two unrelated jobs chosen by kind. Its inputs sit in untyped fields that each
 * job casts back. Kind 0 records a remote audio state change on an RtcClient. Every other kind
 * runs a JavaScript string in a WebView and reports the outcome to a RealtimeSink. invoke runs
 * dispatch for any kind and always returns Unit.
 */
package app.rtc;

import android.webkit.WebView;

import com.ss.bytertc.engine.data.RemoteAudioState;
import com.ss.bytertc.engine.data.RemoteAudioStateChangeReason;
import com.ss.bytertc.engine.data.StreamInfo;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import app.crash3.CrashUtils;
import app.realtime.PendingEvent;
import app.realtime.RealtimeSink;
import app.realtime.AckCallback2;

public final class RemoteAudioStateTask extends Lambda implements Function0 {
    /**
     * 0 selects the RtcClient path and any other value selects the WebView path. owner, first,
     * second and third must hold the types that path casts to, or dispatch throws
     * ClassCastException.
     */
    public final int kind;
    public final Object first;
    public final String name;
    public final Object owner;
    public final Object second;
    public final Object third;

    public RemoteAudioStateTask(Object obj, String str, Object obj2, Object obj3, Object obj4, int i) {
        super(0);
        this.kind = i;
        this.owner = obj;
        this.name = str;
        this.first = obj2;
        this.second = obj3;
        this.third = obj4;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                dispatch();
                return unit;
            default:
                dispatch();
                return unit;
        }
    }

    public final void dispatch() {
        int i = this.kind;
        // For kind 0 this is the stream key; for the WebView path it is the script source passed
        // to evaluateJavascript.
        String streamId = this.name;
        Object obj = this.owner;
        Object obj2 = this.first;
        Object obj3 = this.second;
        Object obj4 = this.third;
        switch (i) {
            case 0:
                RtcClient rtcClient = (RtcClient) obj;
                // The stream is marked active and its playback volume is applied before the event
                // is emitted.
                rtcClient.activeStreams.add(streamId);
                rtcClient.setRemotePlaybackVolume(streamId);
                StreamInfo streamInfo = (StreamInfo) obj2;
                String userId = streamInfo.userId;
                RemoteAudioState remoteAudioState = (RemoteAudioState) obj3;
                remoteAudioState.name();
                RemoteAudioStateChangeReason remoteAudioStateChangeReason = (RemoteAudioStateChangeReason) obj4;
                remoteAudioStateChangeReason.name();
                Pair[] keyValueArr = new Pair[3];
                String str = streamInfo.userId;
                // A null user id is sent as an empty string, so the event always has a
                // remote_user_id value.
                if (str == null) {
                    str = "";
                }
                keyValueArr[0] = new Pair("remote_user_id", str);
                keyValueArr[1] = new Pair("rtc_remote_audio_state", remoteAudioState.name());
                keyValueArr[2] = new Pair("rtc_remote_audio_reason", remoteAudioStateChangeReason.name());
                rtcClient.emitEvent("rtc_remote_audio_state", keyValueArr);
                return;
            default:
                try {
                    RealtimeSink realtimeSink = (RealtimeSink) obj2;
                    ((WebView) obj).evaluateJavascript(streamId, new AckCallback2(realtimeSink, (PendingEvent) obj3, (Long) obj4));
                    return;
                } catch (Exception unused) {
                    // If evaluateJavascript throws, the sink is acked at once as failed with
                    // reason "exception". third must be non-null here, as checkNotNull enforces.
                    Long l = (Long) obj4;
                    CrashUtils.checkNotNull(l);
                    ((RealtimeSink) obj2).onAck((PendingEvent) obj3, l, false, "exception");
                    return;
                }
        }
    }
}
