/*
 * Builds analytics snapshots of per-channel, per-session delivery counters kept in
 * SharedPreferences. prefs and appContext are static and always read under the shared lock. While
 * prefs is null, recordSnapshot does nothing and readSnapshot returns only the channel and session
 * id. recordSnapshot throttles with a stored timestamp, merges readSnapshot's counters with the
 * reason, device info and caller extras, and tracks the result as realtime_snapshot.
 */
package app.realtime;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import androidx.activity.b_2;
import app.bridge.EventTracker;
import app.crash3.CrashUtils;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class SnapshotStore {
    public static SharedPreferences prefs;
    public static Context appContext;
    public static final Object lock = new Object();

    /**
     * Every read and write of a stored field uses this key, built from channel, session id and
     * field name.
     */
    public static String buildKey(String channel, String sessionId, String field) {
        return b_2.i("rt:", channel, ":", sessionId, ":").append(field).toString();
    }

    public static void recordSnapshot(String reason, String channel, Map extra, String sessionId) {
        LinkedHashMap linkedHashMap;
        CrashUtils.checkParameterNotNull(channel, "channel");
        CrashUtils.checkParameterNotNull(sessionId, "sessionId");
        CrashUtils.checkParameterNotNull(extra, "extra");
        Object obj = lock;
        SharedPreferences sharedPreferences;
        synchronized (obj) {
            sharedPreferences = prefs;
        }
        // With no prefs, nothing is tracked and no throttle timestamp is written.
        if (sharedPreferences == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean shouldSend;
        // At most one snapshot per channel and session every 30 seconds
        synchronized (obj) {
            String key = buildKey(channel, sessionId, "last_snapshot_at_ms");
            long lastSentAt = sharedPreferences.getLong(key, 0L);
            // Example: a last send at 100000 ms and now at 125000 gives 25000, under 30000, so
            // nothing is sent; at 130000 the gap reaches 30000 and a snapshot goes out. A stored 0
            // means never sent.
            shouldSend = lastSentAt == 0L || now - lastSentAt >= 30000L;
            if (shouldSend) {
                // The new timestamp is written inside the same lock as the check, so two
                // concurrent callers cannot both pass; it is saved before the event is built.
                sharedPreferences.edit().putLong(key, now).apply();
            }
        }
        if (!shouldSend) {
            return;
        }
        // Called outside the throttle lock; readSnapshot takes the lock itself.
        Map snapshot = readSnapshot(channel, sessionId);
        linkedHashMap = new LinkedHashMap(snapshot);
        linkedHashMap.put("reason", reason);
        Context context2;
        synchronized (obj) {
            context2 = appContext;
        }
        if (context2 != null) {
            Map collectDeviceInfo = CrashUtils.collectDeviceInfo(context2);
            for (Map.Entry entry : (Set<Map.Entry>) collectDeviceInfo.entrySet()) {
                linkedHashMap.put((String) entry.getKey(), entry.getValue());
            }
        }
        // Later puts overwrite earlier ones: caller extras win over device info, which wins over
        // the counters and the reason, so an extra named reason replaces the given one.
        for (Map.Entry entry2 : (Set<Map.Entry>) extra.entrySet()) {
            linkedHashMap.put((String) entry2.getKey(), entry2.getValue());
        }
        EventTracker.track("realtime_snapshot", linkedHashMap);
    }

    public static Map readSnapshot(String channel, String sessionId) {
        CrashUtils.checkParameterNotNull(channel, "channel");
        CrashUtils.checkParameterNotNull(sessionId, "sessionId");
        SharedPreferences sharedPreferences;
        synchronized (lock) {
            sharedPreferences = prefs;
        }
        if (sharedPreferences == null) {
            // Without prefs, only the identifying pair is returned, with no counters.
            return MapsKt.mapOf(new Pair("channel", channel), new Pair("session_id", sessionId));
        }
        synchronized (lock) {
            String receivedLastId = sharedPreferences.getString(buildKey(channel, sessionId, "received_last_event_id"), null);
            String deliveredLastId = sharedPreferences.getString(buildKey(channel, sessionId, "delivered_last_event_id"), null);
            long receivedCount = sharedPreferences.getLong(buildKey(channel, sessionId, "received_count"), 0L);
            long deliveredCount = sharedPreferences.getLong(buildKey(channel, sessionId, "delivered_count"), 0L);
            int ackFailStreak = sharedPreferences.getInt(buildKey(channel, sessionId, "ack_fail_streak"), 0);
            String lastAckResult = sharedPreferences.getString(buildKey(channel, sessionId, "last_ack_result"), "");
            if (lastAckResult == null) lastAckResult = "";
            long lastAckLatency = sharedPreferences.getLong(buildKey(channel, sessionId, "last_ack_latency_ms"), 0L);
            // Missing ids become empty strings and missing numbers 0. received_to_delivered_gap is
            // the string true only when a received id exists and differs from the delivered one:
            // received e7 with delivered e5 gives true, while equal ids or no received id give
            // false.
            return MapsKt.mapOf(new Pair("channel", channel), new Pair("session_id", sessionId), new Pair("received_last_event_id", receivedLastId == null ? "" : receivedLastId), new Pair("delivered_last_event_id", deliveredLastId == null ? "" : deliveredLastId), new Pair("received_count", Long.valueOf(receivedCount)), new Pair("delivered_count", Long.valueOf(deliveredCount)), new Pair("ack_fail_streak", Integer.valueOf(ackFailStreak)), new Pair("last_ack_result", lastAckResult), new Pair("last_ack_latency_ms", Long.valueOf(lastAckLatency)), new Pair("received_to_delivered_gap", String.valueOf(receivedLastId != null && !CrashUtils.equalsNullSafe(receivedLastId, deliveredLastId))));
        }
    }
}
