/*
 * Single-argument callback whose action is chosen by kind. Its uses include WebView navigation
 * starts, update decisions, microphone permission results, RTC session steps, JavaScript
 * evaluation results and handler cleanup. target and argument are cast per kind, so a kind must be
 * built with matching types or the cast throws ClassCastException. invoke routes kinds 0 and 3 to
 * onNavigation and kinds 4 and 5 to post. It handles kinds 1, 2 and the default directly.
 */
package app.webview2;

import android.os.Handler;

import app.rtc.ActionRef;
import app.bridge.ErrorCode;
import app.bridge.Evaluation;
import app.bridge.EvaluationQueue;
import app.bridge.NativeCallBridge;
import app.bridge.VoiceBridge;
import app.crash3.CrashUtils;
import app.rtc.Outcome;
import app.realtime.RealtimeEngine;
import app.realtime.RealtimeHost;
import app.realtime.RealtimeSink;
import app.realtime.WebViewEventDispatcher;
import app.rtc.NativeRtcHelloPayload;
import app.rtc.RtcCallSession;
import app.update.UpdateDecision;
import app.util.HashUtil;
import app.voice.VoiceRecordSession;
import app.voice.VoiceResult;
import app.webview.ScheduledTask;
import app.webview.TimeoutTask;
import app.webview.WebViewWatchdog;
import com.solmerel.isle.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class CallbackAction extends Lambda implements Function1 {
    public final int kind;
    /**
     * Per kind: MainActivity (0, 1), VoiceBridge (2), Evaluation (3), RtcCallSession (4, 5),
     * Handler (default).
     */
    public final Object target;
    /**
     * Per kind: RealtimeEngine (0), Function0 continuation (1), String key (2), EvaluationQueue
     * (3), ActionRef (4), NativeRtcHelloPayload (5), Runnable (default).
     */
    public final Object argument;

    public CallbackAction(Object obj, int i, Object obj2) {
        // Arity 1 matches Function1.
        super(1);
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (i) {
            case 0:
                onNavigation((String) obj);
                return unit;
            case 1:
                UpdateDecision updateDecision = (UpdateDecision) obj;
                CrashUtils.checkParameterNotNull(updateDecision, "decision");
                // Only an update that is both needed and forced blanks the WebView. An optional
                // update, or no update, runs the continuation in argument instead.
                if (updateDecision.shouldUpdate && updateDecision.isForced) {
                    MainActivity.blankOutWebView((MainActivity) this.target);
                } else {
                    ((Function0) this.argument).invoke();
                }
                return unit;
            case 2: {
                ErrorCode errorCode = (ErrorCode) obj;
                String result;
                // A null error code leads to dispatchCallback, and its VoiceResult becomes the
                // reply. On success the reply is ok true, with data holding the session's
                // sessionId.
                if (errorCode == null) {
                    VoiceResult voiceResult = (VoiceResult) ((VoiceBridge) this.target).dispatchCallback.invoke();
                    ErrorCode error = voiceResult.error;
                    Object data;
                    if (error == null && (data = voiceResult.data) != null) {
                        Object payload;
                        try {
                            payload = new JSONObject().put("sessionId", ((VoiceRecordSession) data).sessionId);
                        } catch (JSONException e) {
                            // sneakyThrow never returns; the throw keyword only tells the compiler
                            // this branch ends.
                            throw sneakyThrow(e);
                        }
                        result = androidx.activity.b_2.f(HashUtil.jsonOf("ok", true), "data",
                                payload == null ? JSONObject.NULL : payload, "toString(...)");
                    } else {
                        // A result with neither error nor data is reported as IO_ERROR, and a
                        // missing message falls back to "Start failed".
                        ErrorCode failure = error == null ? ErrorCode.IO_ERROR : error;
                        String message = voiceResult.message;
                        result = CrashUtils.buildErrorJson(failure, message == null ? "Start failed" : message, null);
                    }
                } else {
                    // The message is chosen by the error code's ordinal, so reordering ErrorCode
                    // constants changes the text sent. Ordinal 0 and any ordinal above 3 get the
                    // generic failure message.
                    int ordinal = errorCode.ordinal();
                    String message;
                    if (ordinal == 1) {
                        message = "Please grant microphone permission";
                    } else if (ordinal == 2) {
                        message = "Microphone permission request was cancelled";
                    } else if (ordinal == 3) {
                        message = "Another microphone permission request is in progress";
                    } else {
                        message = "Microphone permission request failed";
                    }
                    result = CrashUtils.buildErrorJson(errorCode, message, null);
                }
                try {
                    ((VoiceBridge) this.target).dispatchResult((String) this.argument, result);
                } catch (JSONException e) {
                    throw sneakyThrow(e);
                }
                return unit;
            }
            case 3:
                onNavigation((String) obj);
                return unit;
            case 4:
                post(obj);
                return unit;
            case 5:
                post(obj);
                return unit;
            // Any kind other than 0 to 5 removes the runnable in argument from the handler.
            default:
                ((Handler) this.target).removeCallbacks((Runnable) this.argument);
                return unit;
        }
    }

    /**
     * Kind 4 wraps an ActionRef as task 7, and every other kind wraps a NativeRtcHelloPayload as
     * task 8. invoke calls this only for kinds 4 and 5, with the step's Outcome.
     */
    public final void post(Object obj) {
        int i = this.kind;
        Object obj2 = this.argument;
        Object obj3 = this.target;
        switch (i) {
            case 4:
                ((RtcCallSession) obj3).runOnExecutor(new BridgeTask((RtcCallSession) obj3, (ActionRef) obj2, obj, 7));
                return;
            default:
                ((RtcCallSession) obj3).runOnExecutor(new BridgeTask((RtcCallSession) obj3, obj, (NativeRtcHelloPayload) obj2, 8));
                return;
        }
    }

    /**
     * Kind 0 handles the start of a page load in the main WebView. It resets the watchdog, updates
     * the system bars, ends any native call and marks the realtime bridge not ready. Any other
     * kind treats str as a JavaScript evaluation result and advances the EvaluationQueue.
     */
    public final void onNavigation(String str) {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.webViewReady = false;
                WebViewWatchdog webViewResponsivenessMonitor = mainActivity.webViewRecoveryMonitor;
                if (webViewResponsivenessMonitor == null) {
                    CrashUtils.throwUninitialized("webViewRecoveryMonitor");
                    throw null;
                }
                // While the watchdog is recovering it is left untouched. Otherwise its probe state
                // is cleared, epoch is incremented and pageUrl takes the new URL.
                if (!webViewResponsivenessMonitor.recovering) {
                    webViewResponsivenessMonitor.epoch++;
                    webViewResponsivenessMonitor.pendingProbeId = null;
                    webViewResponsivenessMonitor.armed = false;
                    webViewResponsivenessMonitor.pageUrl = str;
                    webViewResponsivenessMonitor.staleTicks = 0;
                    webViewResponsivenessMonitor.cancelTasks();
                    // A 30-second TimeoutTask carrying the new epoch is scheduled only when
                    // shouldMonitor allows. Any earlier checkTask is cancelled first, so checkTask
                    // holds at most the latest one.
                    if (webViewResponsivenessMonitor.shouldMonitor()) {
                        long j = webViewResponsivenessMonitor.epoch;
                        ScheduledTask scheduledTask = webViewResponsivenessMonitor.checkTask;
                        if (scheduledTask != null) {
                            scheduledTask.cancel();
                        }
                        TimeoutTask timeoutTask = new TimeoutTask(j, webViewResponsivenessMonitor, 1);
                        webViewResponsivenessMonitor.checkTask = ((MainActivityCallback) webViewResponsivenessMonitor.scheduler).scheduleTask(30000L, timeoutTask);
                    }
                }
                MainActivity mainActivity2 = (MainActivity) this.target;
                String extractUrlPath = MainActivity.extractUrlPath(str);
                mainActivity2.getClass();
                mainActivity2.updateSystemBarPayload(extractUrlPath);
                NativeCallBridge nativeCallBridge = ((MainActivity) this.target).bridgeCall;
                if (nativeCallBridge != null) {
                    nativeCallBridge.endNativeCall("webview_navigation");
                }
                RealtimeHost realtimeHost = ((RealtimeEngine) this.argument).bridge;
                RealtimeSink realtimeSink = realtimeHost.session;
                // Readiness and probe state are reset under the sink's lock. readyAtMs and
                // probeSeq are incremented, the flags are cleared and the probe backoff restarts
                // at 100 ms.
                synchronized (realtimeSink.lock) {
                    realtimeSink.readyAtMs++;
                    realtimeSink.pageReady = false;
                    realtimeSink.handlerReady = false;
                    realtimeSink.probeSeq++;
                    realtimeSink.probeInFlight = false;
                    realtimeSink.probeQueued = false;
                    realtimeSink.probeSinceMs = 0L;
                    realtimeSink.probeBackoffMs = 100L;
                    realtimeSink.stateReason = 0;
                    realtimeSink.flushScheduled = false;
                }
                WebViewEventDispatcher webViewEventDispatcher = realtimeHost.jsInbound;
                synchronized (webViewEventDispatcher.lock) {
                    webViewEventDispatcher.ready = false;
                    // A null URL is logged below as an empty string.
                    if (str == null) {
                        str = "";
                    }
                }
                HashUtil.logEvent("url", str, "realtime_webview_nav_start");
                return;
            }
            default: {
                // onApplied runs only when the result equals "true"; null or any other value skips
                // it. The queue is marked idle and the next evaluation starts in both cases, so
                // one failed evaluation does not stall the queue.
                if (CrashUtils.equalsNullSafe(str, "true")) {
                    Function0 onApplied = ((Evaluation) this.target).onApplied;
                    if (onApplied != null) {
                        onApplied.invoke();
                    }
                }
                EvaluationQueue evaluationQueue = (EvaluationQueue) this.argument;
                evaluationQueue.running = false;
                evaluationQueue.runNext();
                return;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
