/*
 * Keeps an in-memory record of recently seen event IDs, grouped by category and sender, so a
 * caller can ask whether an incoming event was already handled. Each group holds at most 200 IDs,
 * and the oldest ones are evicted first.
 */
package app.realtime;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import app.crash3.CrashUtils;
import kotlin.text.StringsKt;

// SSE deduplication store.
// Tracks seen event IDs per sender+category to avoid processing duplicates.
public final class SseDedupStore {
    public final SharedPreferences prefs;
    public final Object lock;
    /**
     * Maps each recentKey string to an insertion-ordered set of event IDs; it is read and changed
     * only under lock.
     */
    public final LinkedHashMap seenEvents;

    public SseDedupStore(Context context) {
        this.prefs = context.getSharedPreferences("realtime_sse_cursors", Context.MODE_PRIVATE);
        this.lock = new Object();
        this.seenEvents = new LinkedHashMap();
    }

    /**
     * Builds "recent:<category>:<sender>". A null sender, or one that is blank,
     * becomes "global". For example, category "chat" with a null sender gives
     * "recent:chat:global".
     */
    public static String recentKey(String sender, String category) {
        StringBuilder sb = new StringBuilder("recent:");
        sb.append(category);
        sb.append(':');
        sb.append(sender != null ? StringsKt.isBlank(sender) ? "global" : sender : "global");
        return sb.toString();
    }

    /**
     * Removes the oldest IDs, in insertion order, until at most 200 remain; adding a 201st ID
     * evicts the first one added.
     */
    public static void trimToLimit(LinkedHashSet set) {
        while (set.size() > 200) {
            Iterator it = set.iterator();
            CrashUtils.checkExpressionValueIsNotNull(it, "iterator(...)");
            if (!it.hasNext()) {
                return;
            }
            it.next();
            it.remove();
        }
    }

    /**
     * Returns true if eventId is already recorded under this sender and category, leaving the set
     * unchanged. Otherwise it records the ID, trims the set and returns false. Check and insert
     * share one lock, so of two concurrent calls with the same new ID only one gets false.
     */
    public final boolean markSeen(String sender, String category, String eventId) {
        CrashUtils.checkParameterNotNull(eventId, "eventId");
        String key = recentKey(sender, category);
        synchronized (this.lock) {
            LinkedHashSet set = (LinkedHashSet) this.seenEvents.get(key);
            if (set == null) {
                set = new LinkedHashSet();
                this.seenEvents.put(key, set);
            }
            boolean wasSeen = set.contains(eventId);
            if (wasSeen) {
                return true;
            }
            set.add(eventId);
            trimToLimit(set);
            return false;
        }
    }
}
