/*
 * Keeps aggregated auth-persistence diagnostics as one JSON document under "queue_v1" in a private
 * SharedPreferences file and sends them through TelemetryClient. recordTokenStoreFailure and
 * recordSessionClear validate their arguments and pass them to recordOccurrence. That method
 * either bumps the matching aggregate, adds a new one while there are fewer than 32, or counts an
 * overflow. flushPending sends the records one at a time, and for each send the server accepts,
 * consumeRecord subtracts exactly what was sent. A static ReentrantLock guards every
 * load-modify-persist cycle and the static in-flight key set, shared by all instances. The
 * blocking network send runs outside that lock.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.ErrorCode;
import kotlin.jvm.functions.Function0;
import app.crash.Stability;
import app.crash.TelemetryClient;
import app.crash3.CrashUtils;
import kotlin.collections.CollectionsKt;
import app.splash.RequestCode;
import kotlin.text.StringsKt;
import app.update.Analytics;

public final class PersistenceDiagnostics {
    public final SharedPreferences prefs;
    /**
     * Must return an Instant, because recordOccurrence casts its result and stores the Instant's
     * string form as first and last seen time.
     */
    public final Function0 clock;
    public final RequestCode logger;
    /**
     * Only these statuses are accepted by recordSessionClear; any other throws
     * IllegalArgumentException.
     */
    public static final Set TERMINAL_STATUSES = CrashUtils.toSetOf(new RepairStatus[]{RepairStatus.COMPLETED, RepairStatus.FAIL_CLOSED, RepairStatus.BLOCKED});
    /**
     * Only these action names are accepted by recordTokenStoreFailure.
     */
    public static final Set VALID_ACTIONS = CrashUtils.toSetOf(new String[]{"read_refresh", "write_login_refresh", "write_rotated_refresh", "read_access", "write_access"});
    /**
     * Static so that every instance serialises access to the same preferences file and to
     * IN_FLIGHT_KEYS. Without it, two callers could both load, change and persist, and one update
     * would be lost.
     */
    public static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Aggregate keys being sent right now, read and changed only while LOCK is held. flushPending
     * skips these keys so that no record goes out twice at the same time.
     */
    public static final LinkedHashSet IN_FLIGHT_KEYS = new LinkedHashSet();

    public PersistenceDiagnostics(Context context) {
        CrashUtils.checkParameterNotNull(context, "context");
        // The application context avoids holding an activity.
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("auth_persistence_diag", Context.MODE_PRIVATE);
        CrashUtils.checkExpressionValueIsNotNull(preferences, "getSharedPreferences(...)");
        SessionAction navigationCallback = SessionAction.CAPTURE_TIME_DEFAULT;
        RequestCode requestCode = new RequestCode(5);
        this.prefs = preferences;
        this.clock = navigationCallback;
        this.logger = requestCode;
    }

    /**
     * Static shortcut that records a token-store failure with status FAILED. It throws
     * IllegalArgumentException for an action outside VALID_ACTIONS.
     */
    public static void recordFailure(PersistenceDiagnostics persistenceDiagnostics, String action, FailureReason failureReason) {
        persistenceDiagnostics.recordTokenStoreFailure(action, failureReason, RepairStatus.FAILED);
    }

    /**
     * Called after an accepted send. It reloads the queue under the lock and finds the record by
     * aggregateKey, then subtracts the count that was sent. Occurrences added while the send was
     * in progress therefore stay queued. It returns the persist result, true when the record is
     * already gone, and false when the queue could not be read.
     */
    public final boolean consumeRecord(FlushSnapshot flushSnapshot) {
        int indexOf;
        ReentrantLock reentrantLock = LOCK;
        reentrantLock.lock();
        try {
            boolean flag = false;
            QueueState state = load();
            int index = 0;
            if (state != null) {
                List list = state.records;
                Iterator iterator = list.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        indexOf = -1;
                        break;
                    }
                    if (CrashUtils.equalsNullSafe(((AggregateRecord) iterator.next()).aggregateKey, flushSnapshot.record.aggregateKey)) {
                        indexOf = index;
                        break;
                    }
                    index++;
                }
                if (indexOf >= 0) {
                    AggregateRecord existing = (AggregateRecord) list.get(indexOf);
                    long sentCount = flushSnapshot.sentCount;
                    // Clamped at zero. Example: 7 occurrences with 5 sent leaves 2 and the record
                    // stays; 5 with 5 sent leaves 0 and the record is removed.
                    long count = Analytics.coerceAtLeast(existing.occurrenceCount - sentCount, 0L);
                    if (count == 0L) {
                        list.remove(indexOf);
                    } else {
                        // Replaces the record with a copy of existing holding the remaining count
                        // and recordVersion + 1.
                        list.set(indexOf, AggregateRecord.copy$default(existing, count, null, (existing.recordVersion + 1), 895));
                    }
                    // Overflow drops by what this snapshot carried, clamped at zero. Example:
                    // 150000 queued with 100000 sent leaves 50000.
                    state.overflowCount = Analytics.coerceAtLeast(state.overflowCount - flushSnapshot.sentOverflow, 0L);
                    flag = persist(state);
                } else {
                    // The record is no longer queued, so there is nothing left to consume
                    flag = true;
                }
            }
            return flag;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Sends at most 64 records per call. Each pass picks, under the lock, the first record not
     * already in flight, marks it in flight and snapshots its counts. It then releases the lock
     * and sends the event blocking. The loop ends when no record is left, the queue cannot be
     * read, or a send is not accepted.
     */
    public final void flushPending() {
        // At most 64 aggregates are sent per flush
        for (int i = 0; i < 64; i++) {
            ReentrantLock reentrantLock = LOCK;
            reentrantLock.lock();
            FlushSnapshot snapshot = null;
            try {
                QueueState state = load();
                if (state != null) {
                    AggregateRecord aggregateRecord;
                    Iterator iterator = state.records.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            aggregateRecord = null;
                            break;
                        }
                        aggregateRecord = (AggregateRecord) iterator.next();
                        // Skips records another thread is already sending.
                        if (!IN_FLIGHT_KEYS.contains(aggregateRecord.aggregateKey)) {
                            break;
                        }
                    }
                    if (aggregateRecord != null) {
                        // Only a flush that starts while no other send is in flight carries overflow.
                        long sentOverflow = IN_FLIGHT_KEYS.isEmpty() ? Math.min(state.overflowCount, 100000L) : 0L;
                        IN_FLIGHT_KEYS.add(aggregateRecord.aggregateKey);
                        // The sent count is capped at 100000 and only that much is consumed.
                        // Example: 250000 occurrences sends 100000 now and leaves 150000 for a
                        // later pass.
                        snapshot = new FlushSnapshot(aggregateRecord, Math.min(aggregateRecord.occurrenceCount, 100000L), sentOverflow);
                    }
                }
            } finally {
                reentrantLock.unlock();
            }
            // A null snapshot means nothing is eligible or the queue is unreadable, so the flush
            // ends.
            if (snapshot == null) {
                return;
            }
            boolean accepted;
            try {
                String event = snapshot.record.event;
                LinkedHashMap builtEvent = buildEvent(snapshot);
                TelemetryClient client = TelemetryClient.instance;
                // Counts as accepted only when a client exists, sendBlocking returns true and
                // consumeRecord manages to persist. Otherwise the record stays queued unchanged.
                accepted = client != null && client.sendBlocking(Stability.STABILITY, event, builtEvent) ? consumeRecord(snapshot) : false;
            } finally {
                // Runs even if buildEvent or the send throws. Otherwise the key would stay in
                // IN_FLIGHT_KEYS and every later flush in this process would skip that record.
                reentrantLock.lock();
                try {
                    IN_FLIGHT_KEYS.remove(snapshot.record.aggregateKey);
                } finally {
                    reentrantLock.unlock();
                }
            }
            // A send that is not accepted ends the flush, and the remaining records wait for a
            // later call.
            if (!accepted) {
                return;
            }
        }
    }

    /**
     * Reports whether anything is left to send. An unreadable queue reports false.
     */
    public final boolean hasPending() {
        ReentrantLock reentrantLock = LOCK;
        reentrantLock.lock();
        try {
            QueueState state = load();
            if (state == null) {
                return false;
            }
            // True when at least one record is queued, or when the record list is empty but
            // overflowCount is positive.
            boolean pending = state.records.isEmpty() ^ true ? true : state.overflowCount > 0;
            return pending;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * Returns an empty state when nothing has been stored yet. It returns null when the stored
     * value is not a string or the JSON is malformed, including a record with a missing required
     * field, since getString and getLong throw JSONException. Every caller treats null as "leave
     * the queue alone".
     */
    public final QueueState load() {
        try {
            String serialized = this.prefs.getString("queue_v1", null);
            if (serialized == null) {
                return new QueueState(new ArrayList(), 0L, null);
            }
            JSONObject root = new JSONObject(serialized);
            JSONArray recordsJson = root.optJSONArray("records");
            if (recordsJson == null) {
                recordsJson = new JSONArray();
            }
            ArrayList records = new ArrayList();
            int length = recordsJson.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = recordsJson.getJSONObject(i);
                String aggregateKey = item.getString("aggregate_key");
                CrashUtils.checkExpressionValueIsNotNull(aggregateKey, "getString(...)");
                String event = item.getString("event");
                CrashUtils.checkExpressionValueIsNotNull(event, "getString(...)");
                String errorClass = item.getString("error_class");
                CrashUtils.checkExpressionValueIsNotNull(errorClass, "getString(...)");
                String action = item.getString("action");
                CrashUtils.checkExpressionValueIsNotNull(action, "getString(...)");
                String reason = item.getString("reason");
                CrashUtils.checkExpressionValueIsNotNull(reason, "getString(...)");
                String status = item.getString("status");
                CrashUtils.checkExpressionValueIsNotNull(status, "getString(...)");
                // optString gives "" when the field is absent, so a blank or absent auth_code
                // becomes null again, matching persist, which leaves out a null authCode.
                String authCode = item.optString("auth_code");
                if (StringsKt.isBlank(authCode)) {
                    authCode = null;
                }
                long occurrenceCount = item.getLong("occurrence_count");
                String firstSeenAt = item.getString("first_seen_at");
                CrashUtils.checkExpressionValueIsNotNull(firstSeenAt, "getString(...)");
                String lastSeenAt = item.getString("last_seen_at");
                CrashUtils.checkExpressionValueIsNotNull(lastSeenAt, "getString(...)");
                records.add(new AggregateRecord(aggregateKey, event, errorClass, action, reason, status, authCode, occurrenceCount, firstSeenAt, lastSeenAt, item.getLong("record_version")));
            }
            // A negative stored overflow is read as 0.
            long overflowCount = Analytics.coerceAtLeast(root.optLong("overflow_count", 0L), 0L);
            String lastClearReason = root.optString("last_clear_reason");
            CrashUtils.checkNotNull(lastClearReason);
            // A blank or absent value means no clear reason was stored.
            if (StringsKt.isBlank(lastClearReason)) {
                lastClearReason = null;
            }
            return new QueueState(records, overflowCount, lastClearReason);
        } catch (ClassCastException unused) {
            Log.e("AuthPersistenceDiag", "Auth persistence diagnostic queue has invalid preference type");
            return null;
        } catch (JSONException unused2) {
            Log.e("AuthPersistenceDiag", "Auth persistence diagnostic queue is malformed");
            return null;
        }
    }

    /**
     * Writes the whole state as one JSON document under "queue_v1" with format version 1. Null
     * authCode and lastClearReason are left out, and load maps their absence back to null. commit
     * writes synchronously and its boolean is returned to the caller.
     */
    public final boolean persist(QueueState queueState) {
        try {
            JSONArray recordsJson = new JSONArray();
            Iterator it = queueState.records.iterator();
            while (it.hasNext()) {
                AggregateRecord aggregateRecord = (AggregateRecord) it.next();
                JSONObject recordJson = new JSONObject().put("aggregate_key", aggregateRecord.aggregateKey).put("event", aggregateRecord.event).put("error_class", aggregateRecord.errorClass).put("action", aggregateRecord.action).put("reason", aggregateRecord.reason).put("status", aggregateRecord.status).put("occurrence_count", aggregateRecord.occurrenceCount).put("first_seen_at", aggregateRecord.firstSeenAt).put("last_seen_at", aggregateRecord.lastSeenAt).put("record_version", aggregateRecord.recordVersion);
                String authCode = aggregateRecord.authCode;
                if (authCode != null) {
                    recordJson.put("auth_code", authCode);
                }
                recordsJson.put(recordJson);
            }
            JSONObject root = new JSONObject().put("version", 1).put("overflow_count", queueState.overflowCount).put("records", recordsJson);
            String lastClearReason = queueState.lastClearReason;
            if (lastClearReason != null) {
                root.put("last_clear_reason", lastClearReason);
            }
            String serialized = root.toString();
            CrashUtils.checkExpressionValueIsNotNull(serialized, "toString(...)");
            return this.prefs.edit().putString("queue_v1", serialized).commit();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unwrapped without being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Merges one occurrence into the queue under the lock. The aggregate key is made of event,
     * errorClass, action, reason, status and the app version string, so authCode and clearReason
     * do not separate aggregates. Returns false without writing when the queue cannot be read, and
     * otherwise returns the persist result.
     */
    public final boolean recordOccurrence(String event, String errorClass, String action, String reason, String status, String authCode, String clearReason) {
        ReentrantLock reentrantLock = LOCK;
        reentrantLock.lock();
        try {
            QueueState state = load();
            boolean flag = false;
            if (state != null) {
                List list = state.records;
                String now = ((Instant) this.clock.invoke()).toString();
                CrashUtils.checkExpressionValueIsNotNull(now, "toString(...)");
                // Joined with the U+001F unit separator. The limit of -1 means no truncation.
                // Including the version string starts new aggregates after the version changes.
                String aggregateKey = CollectionsKt.joinToString((Iterable) CrashUtils.listOfArgs(new String[]{event, errorClass, action, reason, status, "0.6.1"}), "\u001f", "", "", -1, "...", null);
                Iterator iterator = list.iterator();
                int i = 0;
                while (true) {
                    if (!iterator.hasNext()) {
                        i = -1;
                        break;
                    }
                    if (CrashUtils.equalsNullSafe(((AggregateRecord) iterator.next()).aggregateKey, aggregateKey)) {
                        break;
                    }
                    i++;
                }
                if (i >= 0) {
                    AggregateRecord existing = (AggregateRecord) list.get(i);
                    // A matching record gets count + 1, last seen set to now, and recordVersion +
                    // 1.
                    list.set(i, AggregateRecord.copy$default(existing, (existing.occurrenceCount + 1), now, (existing.recordVersion + 1), 383));
                } else if (list.size() < 32) {
                    list.add(new AggregateRecord(aggregateKey, event, errorClass, action, reason, status, authCode, 1L, now, now, 1L));
                } else {
                    state.overflowCount = (state.overflowCount + 1);
                }
                // A null clearReason keeps the previous lastClearReason.
                if (clearReason != null) {
                    state.lastClearReason = clearReason;
                }
                flag = persist(state);
            }
            return flag;
        } finally {
            reentrantLock.unlock();
        }
    }

    /**
     * The status must be COMPLETED, FAIL_CLOSED or BLOCKED, and only two combinations pass. The
     * first is "suspend_session" with TOKEN_STORE_FAILURE and AUTH_TOKEN_STORE_FAILED. The second
     * is "clear_session" with any other reason and no error code. Anything else throws
     * IllegalArgumentException before the queue is touched.
     */
    public final boolean recordSessionClear(String action, SessionClearReason sessionClearReason, RepairStatus repairStatus, ErrorCode errorCode) {
        if (!TERMINAL_STATUSES.contains(repairStatus)) {
            throw new IllegalArgumentException(("Invalid session-transition diagnostic status: " + repairStatus.value).toString());
        }
        if (CrashUtils.equalsNullSafe(action, "suspend_session") && sessionClearReason == SessionClearReason.TOKEN_STORE_FAILURE) {
            if (errorCode != ErrorCode.AUTH_TOKEN_STORE_FAILED) {
                throw new IllegalArgumentException("Invalid auth_session_clear action/reason/authCode combination".toString());
            }
        } else if (!CrashUtils.equalsNullSafe(action, "clear_session") || sessionClearReason == SessionClearReason.TOKEN_STORE_FAILURE || errorCode != null) {
            throw new IllegalArgumentException("Invalid auth_session_clear action/reason/authCode combination".toString());
        }
        String reasonValue = sessionClearReason.value;
        // The reason value is recorded both as the aggregate's reason and as lastClearReason.
        return recordOccurrence("auth_session_clear", "AuthSessionTransition", action, reasonValue, repairStatus.value, errorCode != null ? errorCode.code : null, reasonValue);
    }

    /**
     * The action must be one of VALID_ACTIONS, and the status must be FAILED or REPAIRED. REPAIRED
     * is allowed only with "write_login_refresh". Any other combination throws
     * IllegalArgumentException.
     */
    public final boolean recordTokenStoreFailure(String action, FailureReason failureReason, RepairStatus repairStatus) {
        CrashUtils.checkParameterNotNull(failureReason, "reason");
        CrashUtils.checkParameterNotNull(repairStatus, "status");
        if (!VALID_ACTIONS.contains(action)) {
            throw new IllegalArgumentException("Invalid token-store diagnostic action: ".concat(action).toString());
        }
        if (!CrashUtils.toSetOf(new RepairStatus[]{RepairStatus.FAILED, RepairStatus.REPAIRED}).contains(repairStatus)) {
            throw new IllegalArgumentException(("Invalid token-store diagnostic status: " + repairStatus.value).toString());
        } else if (repairStatus != RepairStatus.REPAIRED || CrashUtils.equalsNullSafe(action, "write_login_refresh")) {
            // Uses the enum constant name in lower case. Locale.ROOT keeps the result independent
            // of the device locale, so a constant named FOO_BAR always becomes foo_bar.
            String lowerCase = failureReason.name().toLowerCase(Locale.ROOT);
            CrashUtils.checkExpressionValueIsNotNull(lowerCase, "toLowerCase(...)");
            return recordOccurrence("auth_token_store_failure", "AuthTokenStoreFailure", action, lowerCase, repairStatus.value, null, null);
        } else {
            throw new IllegalArgumentException("Only login refresh repair can use repaired status".toString());
        }
    }

    /**
     * Builds the telemetry properties from a snapshot. The occurrence count is the capped
     * sentCount, not the record's full count. queue_overflow_count appears only when positive, and
     * auth_code only when non-null. The aggregate key and record version are not sent.
     */
    public static LinkedHashMap buildEvent(FlushSnapshot snapshot) {
        LinkedHashMap properties = new LinkedHashMap();
        properties.put("feature", "android_auth_persistence");
        AggregateRecord aggregateRecord = snapshot.record;
        properties.put("error_class", aggregateRecord.errorClass);
        properties.put("action", aggregateRecord.action);
        properties.put("reason", aggregateRecord.reason);
        properties.put("status", aggregateRecord.status);
        properties.put("occurrence_count", snapshot.sentCount);
        properties.put("first_seen_at", aggregateRecord.firstSeenAt);
        properties.put("last_seen_at", aggregateRecord.lastSeenAt);
        properties.put("app_version", "0.6.1");
        long overflow = snapshot.sentOverflow;
        if (overflow > 0) {
            properties.put("queue_overflow_count", overflow);
        }
        String authCode = aggregateRecord.authCode;
        if (authCode != null) {
            properties.put("auth_code", authCode);
        }
        return properties;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
