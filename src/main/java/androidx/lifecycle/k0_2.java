package androidx.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralnevan.lite.AppSupport;

import java.util.LinkedHashMap;

import app.realtime.DelayedAction;
import app.realtime.RealtimeSink;
import app.realtime.WebViewEventDispatcher;
import app.splash.RequestCode;
import app.webview.WatchdogTimer;
import app.webview.WebViewResponsivenessEvent;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Deferred tasks selected by kind. 1: start the realtime foreground service for the app context.
 * 3: a queued realtime sink probe retry. 4: a delayed notifications retry of the event
 * dispatcher. 7 (and any other kind): one check of the main-thread stall timer.
 */
public final class k0_2 extends Lambda implements Function0 {
    public final int b;
    public final Object c;

    public k0_2(int kind, Object target) {
        super(0);
        this.b = kind;
        this.c = target;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.b) {
            case 1: {
                Context context = ((Context) this.c).getApplicationContext();
                // A refusal is reported by startRealtimeService itself.
                AppSupport.Companion.startRealtimeService(context);
                return unit;
            }
            case 3: {
                RealtimeSink sink = (RealtimeSink) this.c;
                // The retry is no longer queued; flush starts the probe again if events wait.
                synchronized (sink.lock) {
                    sink.probeQueued = false;
                }
                sink.flush();
                return unit;
            }
            case 4: {
                WebViewEventDispatcher dispatcher = (WebViewEventDispatcher) this.c;
                synchronized (dispatcher.lock) {
                    dispatcher.retryScheduled = false;
                }
                dispatcher.flush();
                return unit;
            }
            default:
                checkStall((WatchdogTimer) this.c);
                return unit;
        }
    }

    /**
     * Runs 2000 ms after the timer was (re)started, off the main thread. If the tick posted to the
     * main thread by the previous check has still not run, the main thread is stalled: onStall is
     * told once per stall and the check repeats 2000 ms later. Otherwise a new tick is posted (it
     * restarts the timer when it runs, see DelayedAction), and a stall reported before is now over,
     * so onRecovered is told.
     */
    public final void checkStall(WatchdogTimer timer) {
        WebViewResponsivenessEvent stallEvent = null;
        WebViewResponsivenessEvent recoveredEvent = null;
        synchronized (timer) {
            if (!timer.armed) {
                return;
            }
            timer.timeoutTask = null;
            // Request code 3 selects wall-clock time, any other code elapsedRealtime.
            long now = ((RequestCode) timer.clock).requestCode == 3 ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            Long lastTick = timer.lastTick;
            long gapMs = lastTick != null ? now - lastTick.longValue() : 0L;
            // While a call keeps the WebView running, stalls are expected and not reported.
            boolean mediaPlaying = Boolean.TRUE.equals(timer.mediaPlaying.invoke());
            if (timer.pendingGeneration != null) {
                if (!timer.stallReported && !mediaPlaying) {
                    timer.stallReported = true;
                    stallEvent = event("main_thread_stall", gapMs);
                }
                timer.restartTimer();
            } else {
                if (timer.stallReported) {
                    timer.stallReported = false;
                    recoveredEvent = event("main_thread_recovered", gapMs);
                }
                long token = timer.generation;
                timer.pendingGeneration = Long.valueOf(token);
                timer.lastTick = Long.valueOf(now);
                final DelayedAction tick = new DelayedAction(timer, token, 1);
                final Runnable tickRunnable = new Runnable() {
                    @Override
                    public void run() {
                        tick.invoke();
                    }
                };
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(tickRunnable);
                timer.pendingTask = () -> mainHandler.removeCallbacks(tickRunnable);
                timer.restartTimer();
            }
        }
        // The listeners run outside the timer lock.
        if (stallEvent != null) {
            timer.onStall.invoke(stallEvent);
        }
        if (recoveredEvent != null) {
            timer.onRecovered.invoke(recoveredEvent);
        }
    }

    public static WebViewResponsivenessEvent event(String name, long gapMs) {
        LinkedHashMap properties = MapsKt.linkedMapOf(new Pair[]{new Pair("feature", "android_main_thread_responsiveness"), new Pair("error_class", "MainThreadStall"), new Pair("reason", name), new Pair("gap_ms", Long.valueOf(gapMs))});
        return new WebViewResponsivenessEvent(name, properties);
    }
}
