package app.realtime;

import app.auth.SessionRefresher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

public final class MediaTypeProvider implements PendingRecord {
    static {
        // Runs once when the class loads. It parses the JSON media
        // type. The constructor ignores its arguments.
        MediaType.get("application/json; charset=utf-8");
    }

    public MediaTypeProvider(SessionRefresher sessionRefresher, OkHttpClient httpClient) {
    }
}
