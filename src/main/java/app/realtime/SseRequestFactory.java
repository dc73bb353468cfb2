/*
 * Holds an OkHttp client, an SseDedupStore and a mutable slot for an okhttp3 EventSource, storing
 * them as given.
 */
package app.realtime;

import okhttp3.OkHttpClient;
import okhttp3.sse.EventSource;
public final class SseRequestFactory implements SseRequestFactoryBase {
    public EventSource pendingCall;
    public final OkHttpClient httpClient;
    public final SseDedupStore settings;

    public SseRequestFactory(OkHttpClient httpClient, SseDedupStore settings) {
        this.httpClient = httpClient;
        this.settings = settings;
    }
}
