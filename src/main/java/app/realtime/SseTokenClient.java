package app.realtime;

import java.util.Set;

import app.auth.SessionRefresher;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the session refresher and an HTTP client of its own, built from the base client the caller
 * passes in.
 */
public final class SseTokenClient implements SseTokenApi {
    public static final Set retryableEvents = x1.d_2.t0(new String[]{"idle_trigger", "error_retry", "token_renewal"});
    public final SessionRefresher tokenStore;
    public final k3.w_2 httpClient;

    public SseTokenClient(SessionRefresher tokenStore, k3.w_2 baseClient) {
        this.tokenStore = tokenStore;
        // Copies the base client's configuration with both h and i flags switched off.
        k3.v_2 builder = baseClient.a();
        builder.h = false;
        builder.i = false;
        this.httpClient = new k3.w_2(builder);
    }

    /**
     * Top-level "code" and "message" are read first. The nested "detail" object is used only when
     * e3.m_2.l1 accepts the top-level value. A body that is not valid JSON gives (null, null)
     * instead of throwing.
     */
    public static final ParsedErrorBody parseError(SseTokenClient client, String body) {
        ParsedErrorBody result;
        if (e3.m_2.l1(body)) {
            result = new ParsedErrorBody(null, null);
        } else {
            try {
                JSONObject json = new JSONObject(body);
                JSONObject detail = json.optJSONObject("detail");
                String code = json.optString("code");
                if (e3.m_2.l1(code)) {
                    if (detail != null) {
                        code = detail.optString("code");
                    } else {
                        code = null;
                    }
                    // code is null here only when there is no detail object. It becomes "" so that
                    // the l1 check below treats both cases alike.
                    if (code == null) {
                        code = "";
                    }
                    if (e3.m_2.l1(code)) {
                        code = null;
                    }
                }
                String message = json.optString("message");
                if (e3.m_2.l1(message)) {
                    if (detail != null) {
                        message = detail.optString("message");
                    } else {
                        message = null;
                    }
                    if (message == null) {
                        message = "";
                    }
                    if (e3.m_2.l1(message)) {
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
