/*
 * Keeps a SessionRefresher and its own copy of the given OkHttp client with redirects disabled. It
 * also turns an error response body into a ParsedErrorBody of code and message, each null when
 * absent or blank.
 */
package app.realtime;

import java.util.Set;

import app.auth.SessionRefresher;
import org.json.JSONException;
import org.json.JSONObject;
import app.crash3.CrashUtils;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;

public final class SseTokenClient implements SseTokenApi {
    /**
     * Fixed set of three event names.
     */
    public static final Set retryableEvents = CrashUtils.toSetOf(new String[]{"idle_trigger", "error_retry", "token_renewal"});
    public final SessionRefresher tokenStore;
    public final OkHttpClient httpClient;

    public SseTokenClient(SessionRefresher tokenStore, OkHttpClient baseClient) {
        this.tokenStore = tokenStore;
        // Copies the base client's configuration with both redirect flags switched off.
        OkHttpClient.Builder builder = baseClient.newBuilder();
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        this.httpClient = builder.build();
    }

    /**
     * Top-level "code" and "message" are read first. The nested "detail" object is used only when
     * the top-level value is blank. A body that is not valid JSON gives (null, null)
     * instead of throwing.
     */
    public static final ParsedErrorBody parseError(SseTokenClient client, String body) {
        ParsedErrorBody result;
        if (StringsKt.isBlank(body)) {
            result = new ParsedErrorBody(null, null);
        } else {
            try {
                JSONObject json = new JSONObject(body);
                JSONObject detail = json.optJSONObject("detail");
                // optString returns "" for a missing key, so an absent top-level code takes the
                // same fallback path as a blank one.
                String code = json.optString("code");
                if (StringsKt.isBlank(code)) {
                    if (detail != null) {
                        code = detail.optString("code");
                    } else {
                        code = null;
                    }
                    // Mapping null to "" lets one blank check turn both a missing detail and a
                    // blank detail value into null. For example, {"code":"
                    // ","detail":{"code":"E7"}} gives code "E7", and with no message anywhere the
                    // message is null.
                    if (code == null) {
                        code = "";
                    }
                    if (StringsKt.isBlank(code)) {
                        code = null;
                    }
                }
                // Code and message are resolved independently, so the code can come from the top
                // level while the message comes from detail.
                String message = json.optString("message");
                if (StringsKt.isBlank(message)) {
                    if (detail != null) {
                        message = detail.optString("message");
                    } else {
                        message = null;
                    }
                    if (message == null) {
                        message = "";
                    }
                    if (StringsKt.isBlank(message)) {
                        message = null;
                    }
                }
                result = new ParsedErrorBody(code, message);
            } catch (JSONException e) {
                result = new ParsedErrorBody(null, null);
            }
        }
        return result;
    }
}
