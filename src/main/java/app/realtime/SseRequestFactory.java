package app.realtime;

/**
 * Holds the streaming client and the dedup store. pendingCall starts as null.
 */
public final class SseRequestFactory implements SseRequestFactoryBase {
    public v3.a_2 pendingCall;
    public final k3.w_2 httpClient;
    public final SseDedupStore settings;

    public SseRequestFactory(k3.w_2 httpClient, SseDedupStore settings) {
        this.httpClient = httpClient;
        this.settings = settings;
    }
}
