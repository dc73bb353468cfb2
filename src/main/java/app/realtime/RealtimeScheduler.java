/*
 * Owns one single-thread scheduled executor, so its scheduled tasks never run concurrently with
 * each other, and a concurrent map of pending sessions that several threads can update.
 */
package app.realtime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.crash3.CrashUtils;
import app.webview2.NamedThreadFactory;

public final class RealtimeScheduler {
    public final ScheduledExecutorService scheduler;
    public final ConcurrentHashMap pendingSessions;

    public RealtimeScheduler() {
        ScheduledExecutorService newSingleThreadScheduledExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(9));
        // Fails fast if the executor factory returned null.
        CrashUtils.checkExpressionValueIsNotNull(newSingleThreadScheduledExecutor, "newSingleThreadScheduledExecutor(...)");
        this.scheduler = newSingleThreadScheduledExecutor;
        this.pendingSessions = new ConcurrentHashMap<>();
    }
}
