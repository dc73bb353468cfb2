/*
 * Delivers server-sent events for a channel and session into a WebView one at a time, holding them
 * in a bounded deque until the page and its script handler are ready. enqueue appends to the
 * buffer and calls flush; assistant_activity events bypass the buffer and are posted without an
 * ack. flush picks the next event under lock, starts a handler probe when the handler is not
 * ready, or sends through postEvent. Non-segment events await onAck, which advances the stored
 * delivered cursor or requeues the event, drops it after three failed attempts, and escalates
 * through checkResetNeeded. inflightSeq and probeSeq tag each round, so onAck ignores an ack whose
 * seq no longer matches.
 */
package app.realtime;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.WebView;

import app.crash3.CrashUtils;
import app.auth.DispatchTask;
import listeners.AckListener;
import app.rtc.RemoteAudioStateTask;
import app.webview2.BridgeTask;
import app.bridge.EventTracker;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayDeque;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.util.HashUtil;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import app.webview2.ReloadFunction;

public final class RealtimeSink {
    /**
     * Holds the prefs where onAck writes the per-channel, per-session delivered cursor.
     */
    public final SseDedupStore cursorStore;
    public final WebViewBridge bridge;
    /**
     * Maximum buffered events; when the buffer is full, enqueue evicts the oldest before
     * appending.
     */
    public final int bufferLimit;
    public final AckListener ackListener;
    public final ReloadFunction metrics;

    /**
     * FIFO of PendingEvent waiting to be sent, touched only under lock. Failed or timed-out events
     * are re-added at the tail, so they go behind newer ones.
     */
    public final ArrayDeque buffer;
    /**
     * Guards the buffer and every mutable field below; methods copy what they need inside it and
     * do telemetry, posting and callbacks outside it.
     */
    public final Object lock = new Object();

    /**
     * enqueue reads pageReady to gate activity events and to schedule a delayed flush.
     * handlerReady is set by a successful ack and cleared by any failure, timeout or reset, and
     * flush sends only while it is true.
     */
    public boolean pageReady;
    public boolean handlerReady;
    /**
     * Failed acks since the last success; 6 or more makes checkResetNeeded call softReset.
     */
    public int consecutiveFailures;
    /**
     * Keeps at most one 8000 ms delayed task from enqueue pending while the page is not ready.
     */
    public boolean flushScheduled;

    // "need_reload" cooldown tracking
    public long lastHardResetMs;

    // Poison drop tracking
    public long lastPoisonMs;

    /**
     * Drops within the current 120000 ms window; the window restarts on the first drop after it
     * has ended.
     */
    public int poisonCount;

    // Failure counts by ack result
    public int noHandlerCount;

    /**
     * Ack results equal to timeout since the last success: 3 calls for a soft reset, 6 for a hard
     * reset.
     */
    public int timeoutCount;

    /**
     * Counts toward the soft reset threshold of 3 and is cleared by softReset.
     */
    public int softFailCount;

    // In-flight tracking (one event at a time)
    public PendingEvent inflight;

    /**
     * Wall-clock ms when the in-flight event was sent, or 0 when none; flush requeues the event
     * once it is 6000 ms old.
     */
    public long inflightSinceMs;
    /**
     * Incremented on every send, timeout reset and soft reset. onAck ignores acks whose seq
     * differs, so a late ack from an abandoned send changes nothing.
     */
    public long inflightSeq;

    // Handler probe tracking
    public boolean probeInFlight;

    /**
     * Set while a scheduleProbeRetry task is pending; flush does not start a new probe meanwhile.
     */
    public boolean probeQueued;
    /**
     * Wall-clock start of the current probe; flush abandons the probe after 3000 ms.
     */
    public long probeSinceMs;
    /**
     * Identifies the current probe. flush rolls back probe state only while the seq it started
     * still matches, so a newer probe is left alone.
     */
    public long probeSeq;
    /**
     * Delay for retrying a probe after a no_handler ack. It starts at 100 ms and doubles with each
     * no_handler failure up to 2000 ms: 100, 200, 400, 800, 1600, 2000.
     */
    public long probeBackoffMs;

    // Receiver ready tracking
    public long readyAtMs;
    public int stateReason;

    /**
     * Starts with an empty buffer and a 100 ms probe backoff; every other flag and counter starts
     * at false or 0.
     */
    public RealtimeSink(SseDedupStore cursorStore, WebViewBridge bridge, int bufferLimit, AckListener ackListener, ReloadFunction metrics) {
        this.cursorStore = cursorStore;
        this.bridge = bridge;
        this.bufferLimit = bufferLimit;
        this.ackListener = ackListener;
        this.metrics = metrics;
        this.buffer = new ArrayDeque();
        this.probeBackoffMs = 100L;
    }

    /**
     * Decides whether an event is sent fire-and-forget rather than awaiting an ack. Type segment
     * is always true and type end always false; any other type is true only when its id is null or
     * blank. For example, event delta with id 42 gives false, so flush makes it the in-flight
     * event.
     */
    public static final boolean isSegmentEvent(SseEvent sseEvent) {
        String eventType = sseEvent.event;
        if (eventType != null) {
            if (CrashUtils.equalsNullSafe(eventType, "segment")) {
                return true;
            }
            if (CrashUtils.equalsNullSafe(eventType, "end")) {
                return false;
            }
        }
        String id = sseEvent.id;
        if (id == null) {
            return true;
        }
        return StringsKt.isBlank(id);
    }

    /**
     * Keeps only the entries in data.entries whose expires_at lies more than minRemainingMs after
     * data.server_now, and stamps activity_delivery_age_ms with minRemainingMs. With
     * minRemainingMs 3000, an entry expiring 5000 ms after server_now is kept and one expiring
     * exactly 3000 ms after is removed, since the test is strictly greater.
     */
    public static final String trimEntriesByAge(long minRemainingMs, String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject data = root.getJSONObject("data");
            Instant serverNow = Instant.parse(data.getString("server_now"));
            long serverNowMs = serverNow.toEpochMilli();
            JSONArray entries = data.getJSONArray("entries");
            JSONArray kept = new JSONArray();
            int length = entries.length();
            for (int i = 0; i < length; i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (Instant.parse(entry.getString("expires_at")).toEpochMilli() - serverNowMs > minRemainingMs) {
                    kept.put(entry);
                }
            }
            // Null is returned when every entry was removed or there were none. The exception is
            // an empty snapshot (kind snapshot with no entries), which passes through with an
            // empty array; any parse failure also yields null.
            if (kept.length() != 0 || (entries.length() == 0 && CrashUtils.equalsNullSafe(data.optString("kind"), "snapshot"))) {
                data.put("entries", kept).put("activity_delivery_age_ms", minRemainingMs);
                return root.toString();
            }
            return null;
        } catch (JSONException | DateTimeParseException e) {
            return null;
        }
    }

    // True when no other pending event of the same channel and session carries a different non-segment id
    public static final boolean hasPendingDuplicate(String channel, String sessionId, String eventId, PendingEvent current, ArrayDeque pending) {
        // A blank eventId leaves nothing to record as delivered, so the answer is false.
        if (StringsKt.isBlank(eventId)) {
            return false;
        }
        // The in-flight event is checked as well as the buffer, because it is not in the deque
        // while it awaits its ack.
        if (current != null && CrashUtils.equalsNullSafe(current.channel, channel) && CrashUtils.equalsNullSafe(current.sessionId, sessionId)) {
            SseEvent event = current.event;
            String id = event.id;
            if (id != null && !StringsKt.isBlank(id) && !CrashUtils.equalsNullSafe(id, eventId) && !isSegmentEvent(event)) {
                return false;
            }
        }
        Iterator iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingEvent other = (PendingEvent) iterator.next();
            if (CrashUtils.equalsNullSafe(other.channel, channel) && CrashUtils.equalsNullSafe(other.sessionId, sessionId)) {
                SseEvent event = other.event;
                String id = event.id;
                if (id != null && !StringsKt.isBlank(id) && !CrashUtils.equalsNullSafe(id, eventId) && !isSegmentEvent(event)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Appends an event for delivery and tries to send it at once through flush. Type
     * assistant_activity is posted straight to the WebView without buffering or ack. That happens
     * only when page and handler are both ready and a WebView exists; otherwise the event is
     * discarded without telemetry.
     */
    public final void enqueue(String channel, String sessionId, SseEvent sseEvent) {
        CrashUtils.checkParameterNotNull(channel, "channel");
        CrashUtils.checkParameterNotNull(sessionId, "sessionId");
        if (CrashUtils.equalsNullSafe(sseEvent.event, "assistant_activity")) {
            // Captured before taking the lock. postEvent passes it and the ready time to the
            // posted task, and because it is present the id is left out of the payload.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            WebView webView;
            Long readyAt;
            synchronized (this.lock) {
                if (!this.pageReady || !this.handlerReady) {
                    return;
                }
                webView = this.bridge.getWebView();
                if (webView == null) {
                    return;
                }
                readyAt = this.readyAtMs;
            }
            // Activity events skip the buffer and are posted without waiting for an ack
            postEvent(webView, new PendingEvent(channel, sessionId, sseEvent), null, false, Long.valueOf(elapsedRealtime), readyAt);
            return;
        }
        boolean dropped;
        int size;
        boolean pageReadyNow;
        synchronized (this.lock) {
            // At the limit the oldest entry is evicted first: with bufferLimit 2 and two events
            // queued, the first is removed and the size stays 2.
            if (this.buffer.size() >= this.bufferLimit) {
                this.buffer.removeFirst();
                dropped = true;
            } else {
                dropped = false;
            }
            this.buffer.addLast(new PendingEvent(channel, sessionId, sseEvent));
            size = this.buffer.size();
            pageReadyNow = this.pageReady;
        }
        if (dropped) {
            EventTracker.track("realtime_buffer_drop", MapsKt.mapOf(new Pair("channel", channel), new Pair("buffer_size", Integer.valueOf(size))));
        }
        // size is at least 1 here because an event was just appended, so this branch depends only
        // on the page not being ready.
        if (!pageReadyNow && size > 0) {
            boolean schedule;
            synchronized (this.lock) {
                if (!this.flushScheduled) {
                    this.flushScheduled = true;
                    schedule = true;
                } else {
                    schedule = false;
                }
            }
            // The delayed task gets this sink, channel and session. If posting fails, the flag is
            // cleared so a later enqueue can try again.
            if (schedule && !this.bridge.postDelayed(8000L, new BridgeTask(this, channel, sessionId, 17))) {
                synchronized (this.lock) {
                    this.flushScheduled = false;
                }
                HashUtil.trackEvent("kind", "page_not_ready_reload", "realtime_webview_post_delayed_failed");
            }
        }
        Pair[] pairs = new Pair[4];
        pairs[0] = new Pair("channel", channel);
        pairs[1] = new Pair("session_id", sessionId);
        pairs[2] = new Pair("event_type", sseEvent.event);
        pairs[3] = new Pair("buffer_size", Integer.valueOf(size));
        EventTracker.track("realtime_sink_enqueue", MapsKt.mapOf(pairs));
        // flush runs even when the page is not ready; it then starts a probe or records a skip.
        flush();
    }

    /**
     * Makes one delivery step. Under lock it first expires a stale in-flight event or probe, then
     * chooses one outcome: skip, start a probe, send a segment event and recurse, or make the head
     * of the buffer the in-flight event and send it awaiting an ack. Posting and telemetry happen
     * after the lock is released, using values copied inside it.
     */
    public final void flush() {
        String reason = "";
        long now = System.currentTimeMillis();
        int size;
        boolean pageReadyNow;
        boolean handlerReadyNow;
        long backoffMs;
        boolean inflightHasId;
        String inflightType;
        String inflightId;
        long inflightAgeMs;
        boolean inflightReset;
        boolean probeReset;
        long probeAgeMs;
        boolean skip;
        WebView webView;
        boolean webViewAlive;
        PendingEvent next = null;
        long sendSeq = 0L;
        boolean sendSegment = false;
        boolean startProbe = false;
        long startedProbeSeq = 0L;
        synchronized (lock) {
            size = buffer.size();
            pageReadyNow = pageReady;
            handlerReadyNow = handlerReady;
            backoffMs = probeBackoffMs;
            PendingEvent current = inflight;
            if (current != null) {
                SseEvent sseEvent = current.event;
                inflightType = sseEvent.event;
                String id = sseEvent.id;
                inflightHasId = id != null && !StringsKt.isBlank(id);
                inflightId = current.event.id;
                long since = inflightSinceMs;
                // An inflightSinceMs of 0 means the send time is unknown, so the age is reported
                // as 0; a negative difference after a clock change is clamped to 0.
                if (since > 0L) {
                    inflightAgeMs = RangesKt.coerceAtLeast(now - since, 0L);
                } else {
                    inflightAgeMs = 0L;
                }
            } else {
                inflightAgeMs = 0L;
                inflightHasId = false;
                inflightType = null;
                inflightId = null;
            }
            // An event left without an ack for 6 s goes back to the buffer
            if (inflight != null && inflightSinceMs > 0L && now - inflightSinceMs >= 6000L) {
                inflightAgeMs = RangesKt.coerceAtLeast(now - inflightSinceMs, 0L);
                buffer.addLast(inflight);
                inflight = null;
                inflightSinceMs = 0L;
                // Bumping inflightSeq makes onAck ignore the ack of the requeued send if it
                // arrives later. Clearing handlerReady forces a probe before the next send.
                inflightSeq++;
                handlerReady = false;
                handlerReadyNow = false;
                inflightReset = true;
            } else {
                inflightReset = false;
            }
            // A probe not resolved within 3000 ms is abandoned. Incrementing probeSeq makes seq
            // comparisons against it fail, and clearing handlerReady keeps sending blocked until a
            // later probe or ack sets it again.
            if (probeInFlight && probeSinceMs > 0L && now - probeSinceMs >= 3000L) {
                probeAgeMs = RangesKt.coerceAtLeast(now - probeSinceMs, 0L);
                probeInFlight = false;
                handlerReady = false;
                probeSinceMs = 0L;
                probeSeq++;
                probeReset = true;
                handlerReadyNow = false;
            } else {
                probeAgeMs = 0L;
                probeReset = false;
            }
            // An in-flight event blocks sending, but the branches below can still replace the
            // reason or start a probe.
            if (inflight != null) {
                reason = "inflight";
                skip = true;
            } else {
                skip = false;
            }
            // A missing WebView takes precedence over every other state and never starts a probe.
            webView = bridge.getWebView();
            webViewAlive = webView != null;
            if (webView == null) {
                reason = "no_webview";
                skip = true;
            } else if (!pageReady && !handlerReady) {
                // A probe starts only when events are waiting, no probe is running and no retry is
                // queued.
                if (size > 0 && !probeInFlight && !probeQueued) {
                    probeInFlight = true;
                    startedProbeSeq = ++probeSeq;
                    probeSinceMs = System.currentTimeMillis();
                    startProbe = true;
                }
                reason = "page_not_ready";
                skip = true;
            } else if (handlerReady) {
                // An event already in flight waits for its ack
                if (!skip) {
                    // Reached whenever handlerReady is true, even if pageReady is false.
                    next = (PendingEvent) buffer.pollFirst();
                    if (next == null) {
                        reason = "empty_buffer";
                        skip = true;
                    } else if (isSegmentEvent(next.event)) {
                        // Segment events are not tracked as in-flight, so another event can be
                        // sent right after.
                        sendSegment = true;
                    } else {
                        // Only non-segment events become in-flight; sendSeq is the new inflightSeq
                        // that their ack must carry.
                        inflight = next;
                        inflightSinceMs = System.currentTimeMillis();
                        sendSeq = ++inflightSeq;
                    }
                }
            } else {
                // Page ready but handler not confirmed: the same probe rule as the page-not-ready
                // branch applies.
                if (size > 0 && !probeInFlight && !probeQueued) {
                    probeInFlight = true;
                    startedProbeSeq = ++probeSeq;
                    probeSinceMs = System.currentTimeMillis();
                    startProbe = true;
                }
                reason = "handler_not_ready";
                skip = true;
            }
        }
        // The delayed task and the main-thread task both carry startedProbeSeq. When either post
        // fails, probe state is rolled back only if probeSeq still equals it. Returning here means
        // this call reports neither its skip nor any in-flight or probe reset.
        if (startProbe) {
            if (!bridge.postDelayed(2000L, new DelayedAction(this, startedProbeSeq, 0))) {
                HashUtil.trackEvent("kind", "probe_timeout", "realtime_webview_post_delayed_failed");
                synchronized (lock) {
                    if (startedProbeSeq == probeSeq) {
                        probeInFlight = false;
                        probeSinceMs = 0L;
                    }
                }
            }
            if (!bridge.runOnMain(new DispatchTask(webView, this, startedProbeSeq, 4))) {
                HashUtil.trackEvent("kind", "probe", "realtime_webview_post_failed");
                synchronized (lock) {
                    if (startedProbeSeq == probeSeq) {
                        probeInFlight = false;
                        probeQueued = false;
                        probeSinceMs = 0L;
                    }
                }
            }
            return;
        }
        if (skip) {
            // An empty buffer or the empty_buffer reason is an idle state and is not reported as a
            // skip.
            if (!CrashUtils.equalsNullSafe(reason, "empty_buffer") && size > 0) {
                Pair[] pairs = new Pair[10];
                pairs[0] = new Pair("reason", reason);
                pairs[1] = new Pair("buffer_size", Integer.valueOf(size));
                pairs[2] = new Pair("page_ready", Boolean.valueOf(pageReadyNow));
                pairs[3] = new Pair("handler_ready", Boolean.valueOf(handlerReadyNow));
                pairs[4] = new Pair("webview_alive", Boolean.valueOf(webViewAlive));
                pairs[5] = new Pair("inflight_type", inflightType);
                pairs[6] = new Pair("inflight_has_id", Boolean.valueOf(inflightHasId));
                pairs[7] = new Pair("inflight_id", inflightId == null ? "" : inflightId);
                pairs[8] = new Pair("inflight_age_ms", Long.valueOf(inflightAgeMs));
                pairs[9] = new Pair("probe_backoff_ms", Long.valueOf(backoffMs));
                EventTracker.track("realtime_sink_flush_skip", MapsKt.mapOf(pairs));
            }
            if (inflightReset) {
                Pair[] resetPairs = new Pair[7];
                resetPairs[0] = new Pair("buffer_size", Integer.valueOf(size));
                resetPairs[1] = new Pair("page_ready", Boolean.valueOf(pageReadyNow));
                resetPairs[2] = new Pair("handler_ready", Boolean.valueOf(handlerReadyNow));
                resetPairs[3] = new Pair("inflight_age_ms", Long.valueOf(inflightAgeMs));
                resetPairs[4] = new Pair("inflight_type", inflightType);
                resetPairs[5] = new Pair("inflight_has_id", Boolean.valueOf(inflightHasId));
                resetPairs[6] = new Pair("inflight_id", inflightId == null ? "" : inflightId);
                EventTracker.track("realtime_sink_inflight_reset", MapsKt.mapOf(resetPairs));
            }
            if (probeReset) {
                Pair[] probePairs = new Pair[4];
                probePairs[0] = new Pair("buffer_size", Integer.valueOf(size));
                probePairs[1] = new Pair("page_ready", Boolean.valueOf(pageReadyNow));
                probePairs[2] = new Pair("handler_ready", Boolean.valueOf(handlerReadyNow));
                probePairs[3] = new Pair("probe_age_ms", Long.valueOf(probeAgeMs));
                EventTracker.track("realtime_probe_reset", MapsKt.mapOf(probePairs));
            }
            return;
        }
        // The segment is posted without a seq, and flush calls itself to send the next buffered
        // event, so a run of n segment events nests n calls deep.
        if (sendSegment) {
            CrashUtils.checkNotNull(webView);
            CrashUtils.checkNotNull(next);
            postEvent(webView, next, null, false, null, null);
            flush();
            return;
        }
        CrashUtils.checkNotNull(webView);
        CrashUtils.checkNotNull(next);
        // Nothing more is sent until onAck clears inflight or a later flush requeues it after 6000
        // ms.
        postEvent(webView, next, Long.valueOf(sendSeq), true, null, null);
    }

    /**
     * Escalates after ack failures. A soft reset is needed when consecutiveFailures reaches 6,
     * timeoutCount 3 or softFailCount 3. A hard reset is suggested when noHandlerCount reaches 3
     * or timeoutCount 6, at most once per 120000 ms; it wins and skips the soft one. With a blank
     * sessionId the hard reset is not taken and the soft check applies. Example: timeoutCount 6
     * with the last hard reset 60000 ms ago gives only a soft reset.
     */
    public final void checkResetNeeded(String channel, String sessionId, String reason) {
        long now = System.currentTimeMillis();
        boolean hardReset = false;
        boolean needsSoftReset;
        synchronized (this.lock) {
            needsSoftReset = !(this.consecutiveFailures < 6 && this.timeoutCount < 3 && this.softFailCount < 3);
            long lastHardReset = this.lastHardResetMs;
            if ((lastHardReset == 0L || now - lastHardReset >= 120000L) && (this.noHandlerCount >= 3 || this.timeoutCount >= 6)) {
                hardReset = true;
            }
        }
        if (hardReset && !StringsKt.isBlank(sessionId)) {
            synchronized (this.lock) {
                // Recording the time first starts the 120000 ms cooldown for any later call.
                this.lastHardResetMs = now;
            }
            EventTracker.track("realtime_sink_hard_reset_suggested", MapsKt.mapOf(new Pair("channel", channel), new Pair("session_id", sessionId), new Pair("reason", reason)));
            SnapshotStore.recordSnapshot("hard_reset_suggested", channel, MapsKt.mapOf(new Pair("reason", reason)), sessionId);
            EvidenceUploader.maybeUpload("hard_reset_suggested", channel, sessionId, reason);
            // The reload request carries no id, so isSegmentEvent sends it without waiting for an
            // ack.
            enqueue(channel, sessionId, new SseEvent(null, "realtime_need_reload", HashUtil.concat("{\"reason\":\"", reason, "\"}")));
            return;
        }
        if (needsSoftReset) {
            softReset("soft_reset:" + reason);
        }
    }

    /**
     * Settles the in-flight send identified by seq; acks with any other seq are ignored. A failure
     * clears handlerReady, updates the counters, and requeues the event at the tail unless this
     * was its third attempt, when it is dropped as poison. A success re-enables sending, clears
     * failure counts and may advance the delivered cursor. Either way the method ends by calling
     * flush to move on.
     */
    public final void onAck(PendingEvent pendingEvent, long seq, boolean success, String result) {
        long now = System.currentTimeMillis();
        long ackLatencyMs;
        String deliveredId;
        String deliveredChannel;
        String deliveredSessionId;
        int attempt;
        int size;
        boolean dropped;
        synchronized (this.lock) {
            if (seq != this.inflightSeq) {
                return;
            }
            long since = this.inflightSinceMs;
            ackLatencyMs = since > 0L ? RangesKt.coerceAtLeast(now - since, 0L) : 0L;
            deliveredId = null;
            if (!success) {
                this.handlerReady = false;
                this.consecutiveFailures++;
                if (CrashUtils.equalsNullSafe(result, "no_handler")) {
                    this.noHandlerCount++;
                    // Each no_handler doubles the probe retry delay, capped at 2000 ms.
                    this.probeBackoffMs = RangesKt.coerceAtMost(this.probeBackoffMs * 2, 2000L);
                }
                if (CrashUtils.equalsNullSafe(result, "timeout")) {
                    this.timeoutCount++;
                }
                // attempt is stored on the PendingEvent, so it survives requeues: failures on
                // attempts 1 and 2 requeue, and the third drops.
                attempt = pendingEvent.attempt + 1;
                pendingEvent.attempt = attempt;
                if (attempt >= 3) {
                    dropped = true;
                } else {
                    this.buffer.addLast(pendingEvent);
                    dropped = false;
                }
                size = this.buffer.size();
                this.inflight = null;
                this.inflightSinceMs = 0L;
                deliveredChannel = null;
                deliveredSessionId = null;
            } else {
                this.handlerReady = true;
                this.consecutiveFailures = 0;
                // softFailCount is not cleared on success; only softReset clears it.
                this.noHandlerCount = 0;
                this.timeoutCount = 0;
                String id = pendingEvent.event.id;
                if (id != null && !StringsKt.isBlank(id)) {
                    deliveredId = pendingEvent.event.id;
                    // this.inflight is still the acked event here, and its equal id does not block
                    // the advance. A waiting event of the same channel and session with a
                    // different non-segment id does block it, and all three delivered values are
                    // then nulled.
                    if (hasPendingDuplicate(pendingEvent.channel, pendingEvent.sessionId, deliveredId, this.inflight, this.buffer)) {
                        deliveredSessionId = pendingEvent.sessionId;
                        deliveredChannel = pendingEvent.channel;
                    } else {
                        deliveredId = null;
                        deliveredSessionId = null;
                        deliveredChannel = null;
                    }
                } else {
                    deliveredId = null;
                    deliveredSessionId = null;
                    deliveredChannel = null;
                }
                this.inflight = null;
                this.inflightSinceMs = 0L;
                attempt = 0;
                size = 0;
                dropped = false;
            }
        }
        Pair[] pairs = new Pair[9];
        pairs[0] = new Pair("channel", pendingEvent.channel);
        pairs[1] = new Pair("session_id", pendingEvent.sessionId);
        SseEvent sseEvent = pendingEvent.event;
        pairs[2] = new Pair("event_type", sseEvent.event);
        pairs[3] = new Pair("event_id", sseEvent.id == null ? "" : sseEvent.id);
        pairs[4] = new Pair("success", String.valueOf(success));
        pairs[5] = new Pair("dropped", String.valueOf(dropped));
        pairs[6] = new Pair("attempt", Integer.valueOf(attempt));
        pairs[7] = new Pair("ack_latency_ms", Long.valueOf(ackLatencyMs));
        pairs[8] = new Pair("ack_result", result);
        EventTracker.track("realtime_sink_ack", MapsKt.mapOf(pairs));
        if (!success) {
            String channel = pendingEvent.channel;
            String sessionId = pendingEvent.sessionId;
            // Per-session failure bookkeeping in SnapshotStore is skipped when the session id is
            // blank.
            if (!StringsKt.isBlank(sessionId)) {
                SharedPreferences preferences;
                // Reads and writes of these preferences are held under SnapshotStore.lock. This
                // keeps the streak read-and-increment from interleaving with other holders of that
                // lock.
                synchronized (SnapshotStore.lock) {
                    preferences = SnapshotStore.prefs;
                }
                // If the prefs are null, the streak and the last result and latency are not
                // stored.
                if (preferences != null) {
                    synchronized (SnapshotStore.lock) {
                        String streakKey = SnapshotStore.buildKey(channel, sessionId, "ack_fail_streak");
                        int streak = preferences.getInt(streakKey, 0);
                        // The result is cut to 128 characters before being stored.
                        preferences.edit().putInt(streakKey, streak + 1).putString(SnapshotStore.buildKey(channel, sessionId, "last_ack_result"), StringsKt.take(result, 128))
                                .putLong(SnapshotStore.buildKey(channel, sessionId, "last_ack_latency_ms"), ackLatencyMs).apply();
                    }
                }
            }
            EventTracker.track("realtime_webview_ack_failed", MapsKt.mapOf(new Pair("channel", pendingEvent.channel), new Pair("session_id", pendingEvent.sessionId), new Pair("buffer_size", Integer.valueOf(size)), new Pair("attempt", Integer.valueOf(attempt)), new Pair("dropped", String.valueOf(dropped))));
            checkResetNeeded(pendingEvent.channel, pendingEvent.sessionId, result);
            if (CrashUtils.equalsNullSafe(result, "no_handler")) {
                // probeBackoffMs was doubled above, so the retry waits 200 ms after the first
                // no_handler, 400 ms after the second, and so on up to 2000 ms.
                scheduleProbeRetry(probeBackoffMs);
            }
            if (dropped) {
                String droppedId = pendingEvent.event.id;
                synchronized (this.lock) {
                    long poisonNow = System.currentTimeMillis();
                    // Starts a new 120000 ms window when none exists or the old one has passed,
                    // then counts this drop in it.
                    if (this.lastPoisonMs == 0L || poisonNow - this.lastPoisonMs >= 120000L) {
                        this.lastPoisonMs = poisonNow;
                        this.poisonCount = 0;
                    }
                    this.poisonCount++;
                }
                SnapshotStore.recordSnapshot("drop_poison", pendingEvent.channel, MapsKt.mapOf(new Pair("buffer_size", Integer.valueOf(size))), pendingEvent.sessionId);
                Pair[] dropPairs = new Pair[5];
                dropPairs[0] = new Pair("channel", pendingEvent.channel);
                dropPairs[1] = new Pair("session_id", pendingEvent.sessionId);
                SseEvent droppedEvent = pendingEvent.event;
                dropPairs[2] = new Pair("event_type", droppedEvent.event);
                dropPairs[3] = new Pair("event_id", droppedEvent.id == null ? "" : droppedEvent.id);
                dropPairs[4] = new Pair("buffer_size", Integer.valueOf(size));
                EventTracker.track("realtime_sink_drop_poison", MapsKt.mapOf(dropPairs));
                // Exceptions from the listener are swallowed, so they cannot stop the evidence
                // upload below.
                try {
                    AckListener listener = this.ackListener;
                    if (listener != null) {
                        listener.onPoisonDropped(pendingEvent.channel, pendingEvent.sessionId);
                    }
                } catch (Exception ignored) {
                }
                EvidenceUploader.maybeUpload("drop_poison", pendingEvent.channel, pendingEvent.sessionId, "drop_poison");
            }
        }
        if (deliveredId != null && deliveredSessionId != null && deliveredChannel != null) {
            SseDedupStore store = this.cursorStore;
            // The key sse_cursor:<channel>:<session>:delivered holds the last id whose delivery
            // was confirmed.
            String cursorKey = "sse_cursor:" + deliveredChannel + ":" + deliveredSessionId + ":delivered";
            HashUtil.putString(store.prefs, cursorKey, deliveredId);
            if (!StringsKt.isBlank(deliveredSessionId) && !StringsKt.isBlank(deliveredId)) {
                SharedPreferences preferences;
                synchronized (SnapshotStore.lock) {
                    preferences = SnapshotStore.prefs;
                }
                if (preferences != null) {
                    long deliveredAt = System.currentTimeMillis();
                    synchronized (SnapshotStore.lock) {
                        // delivered_count is read and rewritten inside the same SnapshotStore.lock
                        // block, so increments made under that lock are not lost; the ack failure
                        // streak is reset to 0 in the same edit.
                        preferences.edit().putString(SnapshotStore.buildKey(deliveredChannel, deliveredSessionId, "delivered_last_event_id"), deliveredId)
                                .putLong(SnapshotStore.buildKey(deliveredChannel, deliveredSessionId, "delivered_last_at_ms"), deliveredAt)
                                .putLong(SnapshotStore.buildKey(deliveredChannel, deliveredSessionId, "delivered_count"),
                                        preferences.getLong(SnapshotStore.buildKey(deliveredChannel, deliveredSessionId, "delivered_count"), 0L) + 1L)
                                .putInt(SnapshotStore.buildKey(deliveredChannel, deliveredSessionId, "ack_fail_streak"), 0).apply();
                    }
                }
            }
            EventTracker.track("realtime_cursor_advance", MapsKt.mapOf(new Pair("channel", deliveredChannel), new Pair("session_id", deliveredSessionId)));
        }
        // With inflight cleared, flush sends the next event; after a failure it may pick up the
        // requeued one.
        flush();
    }

    /**
     * Returns the sink to a fresh delivery round without losing events. The in-flight event goes
     * back to the buffer tail. Both sequence numbers advance, so outstanding acks and probe
     * rollbacks of the old round no longer match. handlerReady is cleared, so the next flush
     * probes first. noHandlerCount, timeoutCount, probeQueued and the probe backoff keep their
     * values.
     */
    public final void softReset(String reason) {
        int size;
        synchronized (this.lock) {
            PendingEvent current = this.inflight;
            if (current != null) {
                buffer.addLast(current);
            }
            this.inflight = null;
            this.inflightSinceMs = 0L;
            this.inflightSeq++;
            this.handlerReady = false;
            this.probeInFlight = false;
            this.probeSinceMs = 0L;
            this.probeSeq++;
            this.consecutiveFailures = 0;
            this.softFailCount = 0;
            size = this.buffer.size();
        }
        EventTracker.track("realtime_sink_soft_reset", MapsKt.mapOf(new Pair("reason", reason), new Pair("buffer_size", Integer.valueOf(size))));
        flush();
    }

    /**
     * Posts one delayed task after delayMs, clamped to at least 0; while one is pending, further
     * calls do nothing. If the post fails, the flag is cleared so later calls can try again.
     */
    public final void scheduleProbeRetry(long delayMs) {
        boolean schedule;
        synchronized (this.lock) {
            if (this.probeQueued) {
                schedule = false;
            } else {
                this.probeQueued = true;
                schedule = true;
            }
        }
        if (!schedule) {
            return;
        }
        if (this.bridge.postDelayed(RangesKt.coerceAtLeast(delayMs, 0L), new androidx.lifecycle.k0_2(3, this))) {
            return;
        }
        synchronized (this.lock) {
            this.probeQueued = false;
        }
        HashUtil.trackEvent("kind", "probe_retry", "realtime_webview_post_delayed_failed");
    }

    /**
     * Builds the payload with sessionId, event, data and optionally id, and hands the resulting
     * script to the WebView. With awaitAck, seq must be non-null: a 3500 ms delayed task tagged
     * with seq is posted, then the script runs through runOnMain. Without awaitAck, the script is
     * posted on the WebView through AckDispatch. A failed post while awaiting an ack goes straight
     * to onAck as a post_failed failure, which counts as an attempt.
     */
    public final void postEvent(WebView webView, PendingEvent pendingEvent, Long seq, boolean awaitAck, Long elapsedRealtimeMs, Long readyAt) {
        try {
            boolean hasElapsed = elapsedRealtimeMs != null;
            SseEvent sseEvent = pendingEvent.event;
            JSONObject payload = new JSONObject().put("sessionId", pendingEvent.sessionId).put("event", sseEvent.event).put("data", sseEvent.data);
            String id = sseEvent.id;
            // When elapsedRealtimeMs is given, as on the activity path in enqueue, the id is left
            // out even if present.
            if (!hasElapsed && id != null && !StringsKt.isBlank(id)) {
                payload.put("id", id);
            }
            String script = WebViewBridge.buildInvokeScript(payload);
            // A failure to post this delayed task is only reported; the send still proceeds, and
            // the 6000 ms in-flight reset in flush still applies.
            if (awaitAck && !this.bridge.postDelayed(3500L, new DispatchTask(this, pendingEvent, seq.longValue(), 5))) {
                Pair[] pairs = new Pair[5];
                pairs[0] = new Pair("kind", "ack_timeout");
                pairs[1] = new Pair("channel", pendingEvent.channel);
                pairs[2] = new Pair("session_id", pendingEvent.sessionId);
                pairs[3] = new Pair("event_type", sseEvent.event);
                pairs[4] = new Pair("event_id", id == null ? "" : id);
                EventTracker.track("realtime_webview_post_delayed_failed", MapsKt.mapOf(pairs));
            }
            boolean posted;
            if (awaitAck) {
                posted = this.bridge.runOnMain(new RemoteAudioStateTask(webView, script, this, pendingEvent, seq, 1));
            } else {
                posted = webView.post(new AckDispatch(hasElapsed, this, pendingEvent, elapsedRealtimeMs, payload, script, webView, readyAt));
            }
            if (!posted) {
                Pair[] failPairs = new Pair[5];
                failPairs[0] = new Pair("kind", awaitAck ? "send" : "nonblock");
                failPairs[1] = new Pair("channel", pendingEvent.channel);
                failPairs[2] = new Pair("session_id", pendingEvent.sessionId);
                failPairs[3] = new Pair("event_type", sseEvent.event);
                failPairs[4] = new Pair("event_id", id == null ? "" : id);
                EventTracker.track("realtime_webview_post_failed", MapsKt.mapOf(failPairs));
                if (awaitAck) {
                    CrashUtils.checkNotNull(seq);
                    // Called synchronously, so onAck and its flush run before postEvent returns.
                    onAck(pendingEvent, seq.longValue(), false, "post_failed");
                }
            }
        } catch (JSONException e) {
            // JSONException is checked; it is rethrown unchecked so callers need no throws clause.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
