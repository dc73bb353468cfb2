/*
 * Holds the current event source and a dedup store; cancelCall cancels any held source and then
 * clears the field, so a second call does nothing.
 */
package app.realtime;

import app.crash3.CrashUtils;
import okhttp3.OkHttpClient;
import okhttp3.sse.EventSource;

public final class ActiveCallHolder implements NavigationCallback {

    public EventSource call;

    public final SseDedupStore dedupStore;

    public ActiveCallHolder(OkHttpClient client, SseDedupStore dedupStore) {
        this.dedupStore = dedupStore;
    }

    public final void cancelCall(String reason) {
        EventSource call = this.call;
        if (call != null) {
            // Cancelling an event source whose call was never created throws.
            call.cancel();
        }
        this.call = null;
    }
}
