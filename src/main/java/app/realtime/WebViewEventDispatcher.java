/*
 * Keeps notification events in a bounded buffer and delivers them one at a time to a WebView by
 * posting a script evaluation to the view. enqueue appends an event and calls flush. flush takes
 * the head event only when the dispatcher is ready, a web view exists and nothing is in flight,
 * and marks it in flight under a new sequence token. onAck clears that slot, requeues a failed
 * event with backoff or drops it, and then flushes again or leaves it to a delayed retry, so at
 * most one event is in flight. enqueue, flush and onAck touch the buffer, flags and counters only
 * under lock.
 */
package app.realtime;

import android.webkit.WebView;

import java.util.ArrayDeque;

import org.json.JSONObject;

import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import app.util.HashUtil;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

public final class WebViewEventDispatcher {
    public final WebViewBridge bridge;
    public final Object lock;
    /**
     * An oldest-first queue capped at 200 by enqueue. A retried event goes to the back, behind any
     * newer events.
     */
    public final ArrayDeque buffer;
    /**
     * Read by flush; while it is false, events stay buffered and the skip reason is not_ready.
     */
    public boolean ready;

    /**
     * Raised on each dispatch. onAck ignores any token other than the latest, so a late ack from
     * an earlier dispatch cannot clear a newer in-flight event.
     */
    public long sequence;
    public NotificationPendingEvent inFlight;
    /**
     * While true, onAck schedules no further delayed flush; it is reset if posting the delayed
     * flush fails.
     */
    public boolean retryScheduled;
    /**
     * Time of the last native_refresh signal, used to emit at most one per 30 seconds; 0 means
     * none has been sent yet.
     */
    public long lastRefreshSignalAt;

    public WebViewEventDispatcher(WebViewBridge bridge) {
        this.bridge = bridge;
        this.lock = new Object();
        this.buffer = new ArrayDeque();
    }

    public final void enqueue(String eventType, String data) {
        boolean dropped;
        int size;
        synchronized (this.lock) {
            // At 200 events the oldest is evicted before the new one is added, so the size stays
            // at most 200, and the drop is logged with the resulting size of 200.
            if (this.buffer.size() >= 200) {
                this.buffer.removeFirst();
                dropped = true;
            } else {
                dropped = false;
            }
            this.buffer.addLast(new NotificationPendingEvent(eventType, data));
            size = this.buffer.size();
        }
        if (dropped) {
            HashUtil.logEvent("buffer_size", String.valueOf(size), "realtime_notifications_buffer_drop");
        }
        EventTracker.track("realtime_notifications_enqueue", MapsKt.mapOf(
                new Pair("event_type", eventType),
                new Pair("data_len", data.length()),
                new Pair("buffer_size", String.valueOf(size))));
        // Runs on the caller's thread and returns early whenever delivery cannot start.
        flush();
    }

    public final void flush() {
        try {
            String reason = "";
            int size;
            boolean wasReady;
            boolean skip;
            WebView view;
            NotificationPendingEvent pendingEvent;
            long token;
            synchronized (this.lock) {
                size = this.buffer.size();
                wasReady = this.ready;
                // The final skip reason has this priority: no_webview first, then not_ready, then
                // inflight. For example, not ready with an event in flight reports not_ready.
                boolean busy = this.inFlight != null;
                skip = true;
                if (busy) {
                    reason = "inflight";
                }
                view = this.bridge.getWebView();
                token = 0L;
                if (view == null) {
                    reason = "no_webview";
                    pendingEvent = null;
                } else if (this.ready && busy) {
                    pendingEvent = null;
                } else if (this.ready) {
                    pendingEvent = (NotificationPendingEvent) this.buffer.pollFirst();
                    if (pendingEvent == null) {
                        reason = "empty_buffer";
                    } else {
                        this.inFlight = pendingEvent;
                        // The new token is sequence plus one, stored back; for example sequence 7
                        // gives token 8, which onAck must later receive.
                        token = this.sequence + 1L;
                        this.sequence = token;
                        skip = false;
                    }
                } else {
                    reason = "not_ready";
                    pendingEvent = null;
                }
            }

            if (skip) {
                // A skip is logged only when events are waiting, so an empty buffer produces no
                // log.
                if (!CrashUtils.equalsNullSafe(reason, "empty_buffer") && size > 0) {
                    EventTracker.track("realtime_notifications_flush_skip", MapsKt.mapOf(
                            new Pair("reason", reason),
                            new Pair("buffer_size", String.valueOf(size)),
                            new Pair("ready", String.valueOf(wasReady))));
                }
                return;
            }

            CrashUtils.checkNotNull(view);
            CrashUtils.checkNotNull(pendingEvent);
            JSONObject payload;
            try {
                // If the payload cannot be built with the data, the event is still sent with empty
                // data rather than lost.
                payload = new JSONObject().put("event", pendingEvent.eventType).put("data", pendingEvent.data);
            } catch (Exception e) {
                payload = new JSONObject().put("event", pendingEvent.eventType).put("data", "");
            }
            CrashUtils.checkNotNull(payload);
            this.bridge.getClass();
            // The payload JSON is inlined into the script. It prefers the V2 handler and then the
            // older one, and returns the handler's result as a string, no_handler if neither
            // exists, or err: followed by the error message.
            String script = "(function(){try{if(window.__nativeNotificationsOnEventV2){var r=window.__nativeNotificationsOnEventV2(" + payload + ");try{return JSON.stringify(r);}catch(e){return ''+r;}}" + "if(window.__nativeNotificationsOnEvent){var r2=window.__nativeNotificationsOnEvent(" + payload + ");try{return JSON.stringify(r2);}catch(e){return ''+r2;}}" + "return 'no_handler';}catch(e){return 'err:'+(e&&e.message?e.message:'unknown');}})()";

            boolean posted = view.post(new JsEvaluationTask(view, script, this, pendingEvent, token));

            EventTracker.track("realtime_notifications_webview_emit", MapsKt.mapOf(
                    new Pair("posted", String.valueOf(posted)),
                    new Pair("event_type", pendingEvent.eventType),
                    new Pair("data_len", pendingEvent.data.length()),
                    new Pair("attempt", String.valueOf(pendingEvent.attempt))));

            // A failed post is acknowledged at once as undelivered with reason post_failed, so the
            // event goes through the normal retry or drop path.
            if (!posted) {
                onAck(pendingEvent, token, new NotificationAckDecision(false, "post_failed", "post_failed", null));
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The check under lock needs both the latest token and the same in-flight object; stale or
     * repeated acks return without effect, so each dispatch is settled once.
     */
    public final void onAck(NotificationPendingEvent notificationPendingEvent, long token, NotificationAckDecision notificationAckDecision) {
        int attempt = notificationPendingEvent.attempt;
        boolean dropped;
        boolean exhausted;
        long delayMs;
        synchronized (this.lock) {
            if (token != this.sequence || this.inFlight != notificationPendingEvent) {
                return;
            }
            this.inFlight = null;
            if (notificationAckDecision.delivered) {
                dropped = false;
                exhausted = false;
                delayMs = 0L;
            } else if (CrashUtils.equalsNullSafe(notificationPendingEvent.eventType, "native_refresh") || CrashUtils.equalsNullSafe(notificationPendingEvent.eventType, "ready") || CrashUtils.equalsNullSafe(notificationPendingEvent.eventType, "ping")) {
                dropped = true;
                exhausted = false;
                delayMs = 0L;
            } else {
                attempt = notificationPendingEvent.attempt + 1;
                notificationPendingEvent.attempt = attempt;
                // Attempts 1 to 4 requeue the event and the fifth failure drops it. The delay is
                // attempt times 400 ms, capped at 2000: 400, 800, 1200 and 1600 ms. The no_targets
                // reason always waits 2000 ms.
                if (attempt < 5) {
                    this.buffer.addLast(notificationPendingEvent);
                    delayMs = CrashUtils.equalsNullSafe(notificationAckDecision.reason, "no_targets") ? 2000L : RangesKt.coerceAtMost(notificationPendingEvent.attempt * 400L, 2000L);
                    dropped = false;
                    exhausted = false;
                } else {
                    dropped = true;
                    exhausted = true;
                    delayMs = 0L;
                }
            }
        }

        EventTracker.track("realtime_notifications_webview_ack", MapsKt.mapOf(
                new Pair("event_type", notificationPendingEvent.eventType),
                new Pair("ack", notificationAckDecision.raw),
                new Pair("status", notificationAckDecision.reason),
                new Pair("targets", notificationAckDecision.targets != null ? notificationAckDecision.targets.toString() : ""),
                new Pair("attempt", String.valueOf(attempt)),
                new Pair("dropped", String.valueOf(dropped))));

        if (!notificationAckDecision.delivered) {
            // Only retry exhaustion raises the refresh signal. It is throttled to one per 30
            // seconds; for example, a last signal at 10000 ms and a failure at 25000 ms gives no
            // signal.
            if (dropped && exhausted) {
                String status = notificationAckDecision.reason;
                long now = System.currentTimeMillis();
                boolean signal = true;
                synchronized (this.lock) {
                    long last = this.lastRefreshSignalAt;
                    if (last != 0L && now - last < 30000L) {
                        signal = false;
                    } else {
                        this.lastRefreshSignalAt = now;
                    }
                }
                if (signal) {
                    HashUtil.logEvent("reason", status, "realtime_notifications_refresh_signal");
                    EvidenceUploader.maybeUpload("notifications_refresh_signal", "notifications", "notifications", status);
                    // The reason is JSON-quoted into the data. Because native_refresh is never
                    // retried, a failed signal does not loop.
                    enqueue("native_refresh", "{\"reason\":" + JSONObject.quote(status) + "}");
                }
            } else if (delayMs > 0L) {
                boolean schedule = true;
                String status = notificationAckDecision.reason;
                synchronized (this.lock) {
                    if (!this.retryScheduled) {
                        this.retryScheduled = true;
                    } else {
                        schedule = false;
                    }
                }
                if (schedule) {
                    EventTracker.track("realtime_notifications_retry", MapsKt.mapOf(
                            new Pair("reason", status),
                            new Pair("delay_ms", String.valueOf(delayMs))));
                    // If postDelayed fails the flag is cleared so a later failure can schedule
                    // again; the requeued event then waits for the next enqueue or ack to flush
                    // it.
                    boolean scheduled = this.bridge.postDelayed(RangesKt.coerceAtLeast(delayMs, 0L), new androidx.lifecycle.k0_2(4, this));
                    if (!scheduled) {
                        synchronized (this.lock) {
                            this.retryScheduled = false;
                        }
                        EventTracker.track("realtime_webview_post_delayed_failed", MapsKt.mapOf(
                                new Pair("kind", "notifications_retry"),
                                new Pair("reason", status)));
                    }
                }
                // Returning skips the immediate flush below, so the retry delay is honoured.
                return;
            }
        }
        // Delivered acks, dropped control events and exhausted events all flush the next buffered
        // event at once.
        flush();
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
