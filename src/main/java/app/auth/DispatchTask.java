/*
 * Runs one deferred step, chosen by mode, as a no-argument Kotlin function. Modes 0 to 2 act on
 * the shared AuthSessionCoordinator state or a token store and return a result, while mode 3 and
 * above run dispatch() and return Unit. Modes 0 and 1 first check version against the
 * coordinator's current session id, so a task built for an older session returns a no-change or
 * error result instead of acting. In dispatch, mode 3 completes an RTC client.ready step, mode 4
 * probes a WebView for its event handler, and every other mode handles an acknowledgement timeout
 * for a RealtimeSink event. What payload, arg and version hold depends on mode.
 */
package app.auth;

import android.os.SystemClock;
import android.webkit.WebView;

import app.bridge.ErrorCode;
import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import app.realtime.AckTimeoutSnapshot;
import app.realtime.PendingEvent;
import app.realtime.RealtimeSink;
import app.realtime.SnapshotStore;
import app.rtc.CallActionRunnable;
import app.rtc.RtcCallSession;
import app.update.Analytics;
import app.webview2.JsResultCallback;
import app.webview2.RtcCallbackTask;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class DispatchTask extends Lambda implements Function0 {
    public final int mode;
    /**
     * Holds the session id in modes 0 to 2, the start point of the control-send latency in mode 3,
     * the probe sequence in mode 4 and the in-flight sequence in the remaining modes; it is only
     * compared, subtracted or passed on, never changed.
     */
    public final long version;
    public final Object payload;
    public final Object arg;

    /**
     * Used where arg is a String, such as the rejected token in mode 1 or the integrity reason in
     * mode 0.
     */
    public DispatchTask(int i, long j, Object obj, String str) {
        super(0);
        this.mode = i;
        this.version = j;
        this.payload = obj;
        this.arg = str;
    }

    /**
     * Takes the same fields in another order and lets arg be any object, such as a
     * PendingNavigation, a Result or a PendingEvent.
     */
    public DispatchTask(Object obj, Object obj2, long j, int i) {
        super(0);
        this.mode = i;
        this.payload = obj;
        this.arg = obj2;
        this.version = j;
    }

    @Override
    public final Object invoke() {
        int i = this.mode;
        boolean z = false;
        Object obj = this.arg;
        long j = this.version;
        Object obj2 = this.payload;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                // Only an ACTIVE session whose id still equals version can be moved; otherwise the
                // current id comes back with both flags false and no shared field is touched.
                if (AuthSessionCoordinator.sessionId != j || AuthSessionCoordinator.state != SessionState.ACTIVE) {
                    long j2 = AuthSessionCoordinator.sessionId;
                    return new SessionTransition(j2, false, false);
                }
                // Bumping the id first makes every task still holding the old id fail its check,
                // including a second mode 0 task for the same session. resetSessionState runs
                // before integrityState and integrityReason are assigned, so those two values are
                // the ones left in place.
                AuthSessionCoordinator.sessionId++;
                Object obj3 = AuthSessionCoordinator.LOCK;
                AuthSessionCoordinator.resetSessionState();
                AuthSessionCoordinator.integrityState = (BindingState) obj2;
                AuthSessionCoordinator.integrityReason = (String) obj;
                AuthSessionCoordinator.suspended = true;
                AuthSessionCoordinator.currentToken = null;
                long j3 = AuthSessionCoordinator.sessionId;
                return new SessionTransition(j3, true, true);
            case 1:
                Object obj4 = AuthSessionCoordinator.LOCK;
                AccessTokenResult refreshResult;
                // A session that changed since this task was built yields an integrity re-auth
                // error rather than a refresh.
                if (!AuthSessionCoordinator.isCurrentSession(j)) {
                    refreshResult = new ErrorResult(ErrorCode.CLIENT_INTEGRITY_REAUTH_REQUIRED, "Authentication state changed", null);
                } else {
                    SessionRefresher sessionRefresher = (SessionRefresher) obj2;
                    TokenStatus accessToken = sessionRefresher.sessionStore.getAccessToken((Instant) sessionRefresher.clock.invoke(), 0L);
                    // A stored token differing from the rejected one is returned as is.
                    if (accessToken instanceof PresentState) {
                        PresentState presentState = (PresentState) accessToken;
                        String str = (String) obj;
                        String str2 = presentState.token;
                        // Example: rejected token "abc" with stored token "xyz" returns "xyz" with
                        // its expiry string and the session id; an equal token, or no present
                        // token, falls through to the locked store step.
                        if (!CrashUtils.equalsNullSafe(str2, str)) {
                            String string3 = presentState.expiresAt.toString();
                            CrashUtils.checkExpressionValueIsNotNull(string3, "toString(...)");
                            return new SuccessResult(str2, string3, j);
                        }
                    }
                    TokenStore tokenStore = sessionRefresher.sessionStore;
                    tokenStore.getClass();
                    // The store step runs through withLock with the session id. Its outcomes map
                    // to a fresh access request tagged signed_get_401, a superseded failure, or a
                    // storage failure tagged write_access; any other result throws.
                    AccessResult accessResult = (AccessResult) AuthSessionCoordinator.withLock(new RtcCallbackTask(Long.valueOf(j), 4, tokenStore));
                    if (CrashUtils.equalsNullSafe(accessResult, StoredAccessResult.INSTANCE)) {
                        refreshResult = sessionRefresher.obtainAccess("signed_get_401");
                    } else if (CrashUtils.equalsNullSafe(accessResult, SupersededState.INSTANCE)) {
                        refreshResult = SessionRefresher.supersededFailure();
                    } else {
                        if (!(accessResult instanceof FailedAccessResult)) {
                            throw new kotlin.NoWhenBranchMatchedException();
                        }
                        refreshResult = SessionRefresher.storageFailure(((FailedAccessResult) accessResult).reason, "write_access");
                    }
                }
                return refreshResult;
            case 2:
                TokenStore tokenStore2 = (TokenStore) obj2;
                PendingNavigation pendingNavigation = (PendingNavigation) obj;
                // The flag passed to writeSessionState is false only for PERSISTED and true for
                // every other navigation.
                if (pendingNavigation != PendingNavigation.PERSISTED) {
                    z = true;
                }
                List list = TokenStore.ACCESS_TOKEN_KEYS;
                return tokenStore2.writeSessionState(pendingNavigation, j, z);
            // Modes 3 and up have no value to return; their work is in dispatch.
            case 3:
                dispatch();
                return unit;
            case 4:
                dispatch();
                return unit;
            default:
                dispatch();
                return unit;
        }
    }

    /**
     * Mode 3 and the default branch always return inside the switch, so the probe reset after it
     * is reached only when mode 4's evaluateJavascript throws.
     */
    public final void dispatch() {
        int i = this.mode;
        switch (i) {
            case 3:
                // Once the call has ended, the client.ready outcome is ignored.
                if (!((RtcCallSession) this.payload).ended) {
                    Object obj = this.arg;
                    if (obj instanceof kotlin.Result.Failure) {
                        RtcCallSession rtcCallSession = (RtcCallSession) this.payload;
                        Throwable obj2 = ((kotlin.Result.Failure) obj).exception;
                        String message;
                        // Falls back to a fixed message when the failure carries no exception or
                        // the exception has no message.
                        if (obj2 == null || (message = obj2.getMessage()) == null) {
                            message = "client.ready send failed";
                        }
                        rtcCallSession.getClass();
                        ((RtcCallSession) this.payload).failWithError("RTC_CONTROL_FAILED", message, "client_ready_send_failed", true);
                        return;
                    }
                    ((RtcCallSession) this.payload).reconnectDelayMs = SystemClock.elapsedRealtime();
                    Pair[] keyValueArr = new Pair[3];
                    RtcCallSession rtcCallSession2 = (RtcCallSession) this.payload;
                    rtcCallSession2.remoteJoined = true;
                    // Both latencies end at the ready timestamp just stored; the first is measured
                    // from sessionStartedAtMs, the second from version.
                    keyValueArr[0] = new Pair("rtc_ready_latency_ms", RtcCallSession.elapsedSince(rtcCallSession2.sessionStartedAtMs, rtcCallSession2.reconnectDelayMs));
                    keyValueArr[1] = new Pair("rtc_control_send_latency_ms", RtcCallSession.elapsedSince(this.version, ((RtcCallSession) this.payload).reconnectDelayMs));
                    keyValueArr[2] = new Pair("answer_gate", Boolean.valueOf(((RtcCallSession) this.payload).answerGate));
                    rtcCallSession2.emitEvent(RtcCallSession.buildEvent("rtc_client_ready", keyValueArr));
                    // With answerGate set, finishPending is not called here; a CallActionRunnable
                    // is scheduled after timeoutMillis instead.
                    if (((RtcCallSession) this.payload).answerGate) {
                        RtcCallSession rtcCallSession3 = (RtcCallSession) this.payload;
                        Future future = rtcCallSession3.timeoutTask;
                        // Any earlier timer is cancelled without interrupting it, so the session's
                        // timeoutTask field then refers only to the newly scheduled timer.
                        if (future != null) {
                            future.cancel(false);
                        }
                        rtcCallSession3.timeoutTask = null;
                        RtcCallSession rtcCallSession4 = (RtcCallSession) this.payload;
                        rtcCallSession4.timeoutTask = rtcCallSession4.schedulerExecutor.schedule((Runnable) new CallActionRunnable((RtcCallSession) this.payload, 1), ((RtcCallSession) this.payload).timeoutMillis, TimeUnit.MILLISECONDS);
                        return;
                    }
                    RtcCallSession rtcCallSession5 = (RtcCallSession) this.payload;
                    // Without the answer gate, the session is started if it has not been, and
                    // pending work is finished at once with null.
                    if (!rtcCallSession5.started) {
                        rtcCallSession5.startSession();
                    }
                    ((RtcCallSession) this.payload).finishPending(null);
                    return;
                }
                return;
            // Here payload is the WebView and arg the RealtimeSink; the script answers '1' or '0'
            // to a JsResultCallback carrying this probe's sequence.
            case 4:
                // Checks whether the page has installed its SSE event handler.
                try {
                    ((RealtimeSink) this.arg).bridge.getClass();
                    ((WebView) this.payload).evaluateJavascript("(window.__nativeSseOnEventV2||window.__nativeSseOnEvent) ? '1' : '0';", new JsResultCallback((RealtimeSink) this.arg, this.version));
                    return;
                } catch (Exception unused) {
                    // Leaving the switch instead of returning runs the probe reset below.
                    break;
                }
            default:
                // Here payload is the RealtimeSink and arg the PendingEvent whose acknowledgement
                // timer fired.
                AckTimeoutSnapshot ackTimeoutSnapshot = null;
                RealtimeSink realtimeSink = (RealtimeSink) this.payload;
                synchronized (realtimeSink.lock) {
                    // The timeout counts only if the very same event object is still in flight
                    // under the same sequence; an event already acknowledged or replaced leaves
                    // the snapshot null, and nothing further happens.
                    if (this.version == realtimeSink.inflightSeq && realtimeSink.inflight == this.arg) {
                        long currentTimeMillis = System.currentTimeMillis();
                        long j = realtimeSink.inflightSinceMs;
                        // Age is now minus inflightSinceMs, passed through coerceAtLeast with a
                        // floor of 0; an unset start of 0 or less gives 0. Example: start 10000
                        // and now 10450 give 450.
                        ackTimeoutSnapshot = new AckTimeoutSnapshot(realtimeSink.buffer.size(), realtimeSink.pageReady, realtimeSink.handlerReady, j > 0 ? Analytics.coerceAtLeast(currentTimeMillis - j, 0L) : 0L);
                    }
                }
                // Tracking, the snapshot record and onAck run after the lock is released, using
                // only the values copied while it was held.
                if (ackTimeoutSnapshot != null) {
                    Pair[] keyValueArr2 = new Pair[8];
                    keyValueArr2[0] = new Pair("channel", ((PendingEvent) this.arg).channel);
                    keyValueArr2[1] = new Pair("session_id", ((PendingEvent) this.arg).sessionId);
                    keyValueArr2[2] = new Pair("event_type", ((PendingEvent) this.arg).event.event);
                    String str = ((PendingEvent) this.arg).event.id;
                    // A missing event id is reported as an empty string.
                    keyValueArr2[3] = new Pair("event_id", str == null ? "" : str);
                    keyValueArr2[4] = new Pair("buffer_size", ackTimeoutSnapshot.bufferSize);
                    keyValueArr2[5] = new Pair("page_ready", ackTimeoutSnapshot.pageReady);
                    keyValueArr2[6] = new Pair("handler_ready", ackTimeoutSnapshot.handlerReady);
                    keyValueArr2[7] = new Pair("inflight_age_ms", ackTimeoutSnapshot.inflightAgeMs);
                    EventTracker.track("realtime_sink_ack_timeout", MapsKt.mapOf(keyValueArr2));
                    // The same four snapshot fields are also stored through recordSnapshot under
                    // ack_timeout. Then onAck reports this event and sequence as not acknowledged,
                    // with reason timeout.
                    String str4 = ((PendingEvent) this.arg).channel;
                    String str5 = ((PendingEvent) this.arg).sessionId;
                    Pair[] keyValueArr3 = new Pair[4];
                    keyValueArr3[0] = new Pair("buffer_size", ackTimeoutSnapshot.bufferSize);
                    keyValueArr3[1] = new Pair("page_ready", ackTimeoutSnapshot.pageReady);
                    keyValueArr3[2] = new Pair("handler_ready", ackTimeoutSnapshot.handlerReady);
                    keyValueArr3[3] = new Pair("inflight_age_ms", ackTimeoutSnapshot.inflightAgeMs);
                    SnapshotStore.recordSnapshot("ack_timeout", str4, MapsKt.mapOf(keyValueArr3), str5);
                    ((RealtimeSink) this.payload).onAck((PendingEvent) this.arg, this.version, false, "timeout");
                    return;
                }
                return;
        }
        RealtimeSink realtimeSink2 = (RealtimeSink) this.arg;
        synchronized (realtimeSink2.lock) {
            // Flags are cleared only when this probe's sequence is still current, so a newer
            // probe's state is left alone.
            if (this.version == realtimeSink2.probeSeq) {
                realtimeSink2.probeInFlight = false;
                realtimeSink2.probeQueued = false;
                realtimeSink2.probeSinceMs = 0L;
            }
        }
    }
}
