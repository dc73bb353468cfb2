/*
 * Runs one of many deferred actions chosen by an integer selector, so a single Runnable type can
 * carry callbacks for permissions, WebView script calls, toasts, update dialogs, call-session
 * state and renderer hand-offs. Each instance captures a selector plus two objects, and run()
 * casts those objects to whatever types the chosen branch expects. If the selector and the objects
 * don't match, the cast throws ClassCastException when the action runs, not when it is built. The
 * fields are final, so the same instance performs the same action every time it runs.
 */
package androidx.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.solmerel.isle.MainActivity;
import com.solmerel.isle.call.rtc.BufferCounter;
import com.solmerel.isle.call.rtc.MotionSyncAnalyzer;
import com.solmerel.isle.call.rtc.NativeVisemeCore;
import com.ss.bytertc.base.media.EglRenderer;
import com.ss.bytertc.base.media.screen.ScreenAudioCaptureAndroidManager;
import com.ss.bytertc.engine.mediaio.CountDownLatchI420Buffer;
import com.ss.bytertc.engine.mediaio.SurfaceEglRender;
import com.ss.bytertc.engine.mediaio.TextureEglRenderer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.auth.SessionRefresher;
import app.auth.SuccessResult;
import app.bridge.ErrorCode;
import app.bridge.EventTracker;
import app.bridge.MediaBridge;
import app.bridge.NativeBridge;
import app.bridge.NativeCallBridge;
import app.bridge.PaymentBridge;
import app.bridge.VoiceBridge;
import app.webview2.PermissionCallbackTask;
import app.realtime.DeniedAction;
import app.rtc.CallException;
import app.rtc.CallFailureException;
import app.rtc.RemoteStreamStatus;
import app.rtc.RtcCallSession;
import app.rtc.VisemeSequence;
import sse.SseMethodHandler;
import ui.AlertDialogBuilder;
import ui.AlertParams;
import ui.LockedRunnable;
import app.update.Analytics;
import app.update.UpdateDecision;
import app.update.UpdateDialogClickListener;
import app.update.UpdateInstaller;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Runs one of several deferred actions, selected by {@link #a}, on the target {@link #b} with the argument {@link #c}.
 */
public final class p_2 implements Runnable {
    /**
     * Selects the branch in run(); any value outside 1..28, including negatives, falls through to
     * the default branch.
     */
    public final int a;
    /**
     * Target of the action; its required type depends on a, and the default branch needs a
     * Runnable here.
     */
    public final Object b;
    /**
     * Argument of the action, cast per branch; for the default branch it must be a CountDownLatch.
     */
    public final Object c;

    /**
     * Parameter order is target, kind, argument, which is not the order the fields are declared
     * in, so callers must not swap kind and target.
     */
    public p_2(Object target, int kind, Object argument) {
        this.a = kind;
        this.b = target;
        this.c = argument;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 1:
                // The finally block calls scheduleNext even when the wrapped runnable throws, so
                // the chain of queued work keeps moving; the exception itself still propagates to
                // the caller of run().
                LockedRunnable lockedRunnable = (LockedRunnable) this.b;
                Runnable runnable = (Runnable) this.c;
                try {
                    runnable.run();
                    return;
                } finally {
                    lockedRunnable.scheduleNext();
                }
            case 2:
                ((ResourcesCompat.FontCallback) this.b).onFontRetrieved((Typeface) this.c);
                return;
            case 3:
                MainActivity mainActivity = (MainActivity) this.b;
                Function1 permissionCallback = (Function1) this.c;
                // A result of 0 counts as already granted, and the callback is invoked with null;
                // every other outcome goes through the stored-callback path below.
                if (EventTracker.checkSelfPermission(mainActivity, "android.permission.RECORD_AUDIO") == 0) {
                    permissionCallback.invoke(null);
                    return;
                }
                // Only one microphone request may be pending at a time, so a second caller gets
                // BUSY right away and its callback is not stored.
                if (mainActivity.micPermissionCallback != null) {
                    permissionCallback.invoke(ErrorCode.BUSY);
                    return;
                }
                // The callback is stored before the dialog is shown, so any request that arrives
                // while the dialog is open takes the BUSY branch; the two tasks built with modes 1
                // and 2 receive the same callback.
                mainActivity.micPermissionCallback = permissionCallback;
                String[] permissions = {"android.permission.RECORD_AUDIO"};
                // Pairs each requested permission with a text handed to the dialog host together
                // with the permission array.
                Map map = MapsKt.mapOf(new Pair("android.permission.RECORD_AUDIO", "麦克风权限：用于录制语音消息。"));
                PermissionCallbackTask grantedTask = new PermissionCallbackTask(mainActivity, permissionCallback, 1);
                PermissionCallbackTask deniedTask = new PermissionCallbackTask(mainActivity, permissionCallback, 2);
                mainActivity.permissionDialogHost.show(permissions, map, grantedTask, deniedTask);
                return;
            case 4:
                MainActivity activity = (MainActivity) this.b;
                DeniedAction deniedAction = (DeniedAction) this.c;
                // Acts only while the activity is started and still has a WebView, and does
                // nothing otherwise. The service is unbound before the failure is reported; for
                // example, an action of "start" produces the reason
                // "foreground_service_start_denied".
                if (activity.isStarted && activity.webView != null) {
                    activity.unbindRealtimeService();
                    activity.handleForegroundServiceFailure("foreground_service_" + deniedAction.action + "_denied");
                    return;
                }
                return;
            case 5:
                NativeCallBridge nativeCallBridge = (NativeCallBridge) this.b;
                String js = (String) this.c;
                // Cases 5 and 7 to 10 run script in a WebView with no result callback, and WebView
                // calls have to happen on the WebView's own thread, so these branches must run
                // there.
                nativeCallBridge.webView.evaluateJavascript(js, null);
                return;
            case 6:
                NativeCallBridge eventBridge = (NativeCallBridge) this.b;
                Analytics event = (Analytics) this.c;
                // Forwards the event with a null second argument.
                eventBridge.dispatchCallEvent(event, null);
                return;
            case 7:
                WebView webView = (WebView) this.b;
                String script = (String) this.c;
                webView.evaluateJavascript(script, null);
                return;
            case 8:
                MediaBridge mediaBridge = (MediaBridge) this.b;
                String mediaJs = (String) this.c;
                mediaBridge.webView.evaluateJavascript(mediaJs, null);
                return;
            case 9:
                PaymentBridge paymentBridge = (PaymentBridge) this.b;
                String paymentJs = (String) this.c;
                paymentBridge.webView.evaluateJavascript(paymentJs, null);
                return;
            case 10:
                VoiceBridge voiceBridge = (VoiceBridge) this.b;
                String voiceJs = (String) this.c;
                voiceBridge.webView.evaluateJavascript(voiceJs, null);
                return;
            case 11:
                NativeBridge nativeBridge = (NativeBridge) this.b;
                String message = (String) this.c;
                // Shows a long toast using the WebView's context, so this branch needs a WebView
                // that is still attached to a context.
                Toast.makeText(nativeBridge.webView.getContext(), message, Toast.LENGTH_LONG).show();
                return;
            case 12:
                RtcCallSession session = (RtcCallSession) this.b;
                RemoteStreamStatus remoteStreamStatus = (RemoteStreamStatus) this.c;
                session.setState(remoteStreamStatus);
                return;
            case 13:
                MotionSyncAnalyzer.resetOnStop((MotionSyncAnalyzer) this.b, (RemoteStreamStatus) this.c);
                return;
            case 14:
                MotionSyncAnalyzer motionSyncAnalyzer = (MotionSyncAnalyzer) this.b;
                CallException callException = (CallException) this.c;
                motionSyncAnalyzer.abort(callException);
                return;
            case 15:
                MotionSyncAnalyzer analyzer = (MotionSyncAnalyzer) this.b;
                Ref.LongRef generationHolder = (Ref.LongRef) this.c;
                // The generation is read once, when the drain starts. Each locked section below
                // compares it with the analyzer's current generation, so a stop or a restart ends
                // a drain that was scheduled earlier.
                long scheduledGeneration = generationHolder.element;
                // Drain buffered audio through the viseme core while this generation stays active.
                while (true) {
                    NativeVisemeCore nativeVisemeCore;
                    // The core reference is read under the lock, but the native calls happen
                    // outside it, so other threads are not held up while the analysis runs.
                    synchronized (analyzer.lock) {
                        if (!analyzer.active || analyzer.generation != scheduledGeneration) {
                            analyzer.hasPending = false;
                            return;
                        }
                        nativeVisemeCore = analyzer.core;
                        if (nativeVisemeCore == null) {
                            analyzer.hasPending = false;
                            return;
                        }
                    }
                    int requiredSampleCount;
                    try {
                        // If the core cannot report its chunk size, the analyzer is aborted with
                        // the failure's code and message.
                        requiredSampleCount = nativeVisemeCore.requiredSampleCount();
                    } catch (CallFailureException failure) {
                        analyzer.abort(new CallException(failure.code, failure.message));
                        return;
                    }
                    short[] samples;
                    // State is checked again because the analyzer may have stopped or restarted
                    // while the lock was released for the native call.
                    synchronized (analyzer.lock) {
                        if (!analyzer.active || analyzer.generation != scheduledGeneration) {
                            analyzer.hasPending = false;
                            return;
                        }
                        BufferCounter buffer = analyzer.counter;
                        // A short buffer ends the drain: for example, with 160 samples required
                        // and 100 buffered, samples stays null and only the emit step below runs.
                        if (buffer.count < requiredSampleCount) {
                            analyzer.hasPending = false;
                            samples = null;
                        } else {
                            samples = buffer.read(requiredSampleCount);
                        }
                    }
                    if (samples == null) {
                        // Not enough audio left: emit the last analyzed weights once the interval has passed.
                        float[] pendingChunk = analyzer.pendingChunk;
                        if (pendingChunk != null) {
                            long now = SystemClock.elapsedRealtime();
                            long lastEmitAt = analyzer.lastEmitTime;
                            // Long.MIN_VALUE means nothing has been emitted yet. Otherwise
                            // emission waits for a full interval: with a 33 ms interval and the
                            // last emit at 1000, now = 1020 skips and now = 1040 emits. A skipped
                            // chunk stays pending for a later run.
                            if (lastEmitAt == Long.MIN_VALUE || !(now - lastEmitAt < analyzer.frameIntervalMs)) {
                                boolean shouldEmit;
                                synchronized (analyzer.lock) {
                                    if (analyzer.active && analyzer.generation == scheduledGeneration) {
                                        // The frame count goes up under the lock, and only if this
                                        // drain is still the current generation.
                                        analyzer.frameCount += 1L;
                                        shouldEmit = true;
                                    } else {
                                        shouldEmit = false;
                                    }
                                }
                                if (shouldEmit) {
                                    // Clearing the pending chunk stops the same weights from being
                                    // emitted twice. The sequence number is one above the previous
                                    // one, and the frame carries the first six weights.
                                    analyzer.pendingChunk = null;
                                    analyzer.lastEmitTime = now;
                                    long sequence = ++analyzer.frameSequence;
                                    Function1 frameCallback = analyzer.onStarted;
                                    if (frameCallback != null) {
                                        frameCallback.invoke(new VisemeSequence(sequence, pendingChunk[0], pendingChunk[1], pendingChunk[2],
                                                pendingChunk[3], pendingChunk[4], pendingChunk[5]));
                                    }
                                }
                            }
                        }
                        return;
                    }
                    try {
                        int length = samples.length;
                        float[] fArr = new float[length];
                        for (int i = 0; i < length; i++) {
                            // Converts signed 16-bit samples to floats by dividing by 32768, so
                            // -32768 maps to -1.0 and 16384 maps to 0.5.
                            fArr[i] = samples[i] / 32768.0f;
                        }
                        float[] analyze = nativeVisemeCore.analyze(fArr);
                        // The output must have exactly one weight per viseme label and contain no
                        // NaN or infinite values. Otherwise the exception below is caught by this
                        // same try block, and the analyzer is aborted.
                        boolean valid = analyze.length == MotionSyncAnalyzer.VISEME_LABELS.size();
                        if (valid) {
                            for (float weight : analyze) {
                                if (Float.isInfinite(weight) || Float.isNaN(weight)) {
                                    valid = false;
                                    break;
                                }
                            }
                        }
                        if (!valid) {
                            throw new CallFailureException("MOTION_SYNC_OUTPUT_INVALID", "MotionSync Core returned invalid canonical weights");
                        }
                        ArrayList arrayList = new ArrayList(analyze.length);
                        for (float f : analyze) {
                            // Clamps each weight into 0..1; for example, -0.2 becomes 0, 1.3
                            // becomes 1, and 0.4 stays 0.4.
                            arrayList.add(Float.valueOf(Math.min(1.0f, Math.max(0.0f, f))));
                        }
                        float[] weights = CollectionsKt.toFloatArray(arrayList);
                        // Checked once more before counting, so weights from a stale generation
                        // never reach the accumulated totals.
                        synchronized (analyzer.lock) {
                            if (!analyzer.active || analyzer.generation != scheduledGeneration) {
                                analyzer.hasPending = false;
                                return;
                            }
                            analyzer.processedCount++;
                            analyzer.accumulate(weights);
                        }
                        // Every chunk is accumulated, but only the latest becomes pending, so when
                        // the buffer runs low just the most recent weights are emitted. The loop
                        // then tries the next chunk.
                        analyzer.pendingChunk = weights;
                        continue;
                    } catch (CallFailureException failure) {
                        analyzer.abort(new CallException(failure.code, failure.message));
                    }
                    return;
                }
            case 16:
                SessionRefresher sessionRefresher = (SessionRefresher) this.b;
                Function0 onBound = (Function0) this.c;
                // The bind callback runs only on a SuccessResult; any other result from the
                // "cold_start_bind" access attempt is silently dropped.
                if (sessionRefresher.obtainAccess("cold_start_bind") instanceof SuccessResult) {
                    onBound.invoke();
                    return;
                }
                return;
            case 17:
                SseMethodHandler sseMethodHandler = (SseMethodHandler) this.b;
                Uri uri = (Uri) this.c;
                Context context = sseMethodHandler.webView.getContext();
                // Offers the zip at the given URI to any app that accepts a send of
                // application/zip, through a chooser.
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("application/zip");
                intent.putExtra("android.intent.extra.STREAM", uri);
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the
                // URI.
                intent.addFlags(1);
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed because the context here comes from
                // the WebView rather than being known to be an activity.
                intent.addFlags(268435456);
                try {
                    context.startActivity(Intent.createChooser(intent, "导出诊断证据"));
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 18:
                Function1 decisionCallback = (Function1) this.b;
                UpdateDecision updateDecision = (UpdateDecision) this.c;
                // Hands the update decision to the stored callback as it is.
                decisionCallback.invoke(updateDecision);
                return;
            case 19:
                AppCompatActivity hostActivity = (AppCompatActivity) this.b;
                String toastMessage = (String) this.c;
                Toast.makeText(hostActivity, toastMessage, Toast.LENGTH_LONG).show();
                return;
            case 20:
                AppCompatActivity dialogHost = (AppCompatActivity) this.b;
                UpdateInstaller updateInstaller = (UpdateInstaller) this.c;
                // Returns early when the activity is finishing or destroyed, so no dialog gets
                // attached to an activity that is going away.
                if (dialogHost.isFinishing() || dialogHost.isDestroyed()) {
                    return;
                }
                AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(dialogHost);
                AlertParams alertParams = (AlertParams) alertDialogBuilder.params;
                alertParams.title = "请从官网下载更新";
                alertParams.message = "当前应用无法通过安全校验，不能在应用内下载。请在浏览器访问 portal.example，登录后从「我的」页面下载官方安装包。若更新后仍无法通过校验，请联系官方支持。";
                // The positive button gets a listener built in mode 1 with the host and the
                // installer; the negative button gets no listener.
                UpdateDialogClickListener updateDialogClickListener = new UpdateDialogClickListener(dialogHost, updateInstaller, 1);
                AlertParams buttonParams = (AlertParams) alertDialogBuilder.params;
                buttonParams.positiveButtonText = "打开官网";
                buttonParams.positiveButtonListener = updateDialogClickListener;
                buttonParams.negativeButtonText = "取消";
                buttonParams.negativeButtonListener = null;
                alertDialogBuilder.create().show();
                return;
            case 21:
                AppCompatActivity installHost = (AppCompatActivity) this.b;
                Throwable exception = (Exception) this.c;
                // String concatenation turns a null exception message into the text "null" in the
                // toast.
                Toast.makeText(installHost, "安装启动失败: " + exception.getMessage(), Toast.LENGTH_LONG).show();
                return;
            case 22:
                // Cases 22 to 28 and the default branch pass both captured objects to a static
                // method of the named class, and their effect lives in that method.
                com.meizu.cloud.pushsdk.b.a_2.a((com.meizu.cloud.pushsdk.b.a_2) this.b, (Context) this.c);
                return;
            case 23:
                EglRenderer.h((EglRenderer) this.b, (CountDownLatch) this.c);
                return;
            case 24:
                EglRenderer.f((EglRenderer) this.b, (Looper) this.c);
                return;
            case 25:
                EglRenderer.b((EglRenderer) this.b, (Runnable) this.c);
                return;
            case 26:
                ScreenAudioCaptureAndroidManager.a((ScreenAudioCaptureAndroidManager) this.b, (MediaProjection) this.c);
                return;
            case 27:
                CountDownLatchI420Buffer.a((CountDownLatchI420Buffer) this.b, (Runnable) this.c);
                return;
            case 28:
                SurfaceEglRender.i((SurfaceEglRender) this.b, (SurfaceView) this.c);
                return;
            default:
                // The default branch also catches any selector outside 1 to 28, so an unknown kind
                // is treated as a runnable-plus-latch hand-off.
                TextureEglRenderer.i((Runnable) this.b, (CountDownLatch) this.c);
                return;
        }
    }
}
